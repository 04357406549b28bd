// Stand-in settings: the clients and devices of /camera-cloud.json, read by the stand-in cloud and the EZ SDK stand-in.
package standin.cloud;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Settings {

    public static final Settings SETTINGS = load();

    public List<Client> clients;
    public List<Device> devices;

    public static class Client {
        public String clientId;
        public String clientSecret;
        public String appKey;
    }

    public static class Device {
        public String serial;
        public int channelNo;
        public boolean encrypted;
        public String verifyCode;
        /** recordings repeat daily on today and the daysWithRecords-1 days before it */
        public int daysWithRecords;
        /** [["HH:mm:ss","HH:mm:ss"], ...] start and stop of each recording of a day */
        public List<List<String>> deviceRecords;
        public List<List<String>> cloudRecords;
    }

    /** the device with this serial, or null */
    public static Device device(String serial) {
        for (Device device : SETTINGS.devices) {
            if (device.serial.equals(serial)) {
                return device;
            }
        }
        return null;
    }

    private static Settings load() {
        try (Reader reader = new InputStreamReader(Settings.class.getResourceAsStream("/camera-cloud.json"),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Settings.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /camera-cloud.json", e);
        }
    }
}
