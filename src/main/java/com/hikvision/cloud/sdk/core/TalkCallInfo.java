/*
 * Plain holder for the target of an intercom call: device serial, room, period, building, unit,
 * floor, device index and unit type, all strings. VideoIntercomCallManager reads every field when
 * it builds the form for a call signal.
 */
package com.hikvision.cloud.sdk.core;

/**
 * 可视对讲呼叫信息
 */
public class TalkCallInfo
{

    /**
     * Every field starts null, and setters store values as given without checks, so unset fields
     * go into the signal form as null.
     */
    private String deviceSerial;
    private String roomNum;
    private String periodNumber;
    private String buildingNumber;
    private String unitNumber;
    private String floorNumber;
    private String devIndex;
    private String unitType;

    public String getDeviceSerial()
    {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial)
    {
        this.deviceSerial = deviceSerial;
    }

    public String getRoomNum()
    {
        return roomNum;
    }

    public void setRoomNum(String roomNum)
    {
        this.roomNum = roomNum;
    }

    public String getPeriodNumber()
    {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber)
    {
        this.periodNumber = periodNumber;
    }

    public String getBuildingNumber()
    {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber)
    {
        this.buildingNumber = buildingNumber;
    }

    public String getUnitNumber()
    {
        return unitNumber;
    }

    public void setUnitNumber(String unitNumber)
    {
        this.unitNumber = unitNumber;
    }

    public String getFloorNumber()
    {
        return floorNumber;
    }

    public void setFloorNumber(String floorNumber)
    {
        this.floorNumber = floorNumber;
    }

    public String getDevIndex()
    {
        return devIndex;
    }

    public void setDevIndex(String devIndex)
    {
        this.devIndex = devIndex;
    }

    public String getUnitType()
    {
        return unitType;
    }

    public void setUnitType(String unitType)
    {
        this.unitType = unitType;
    }
}
