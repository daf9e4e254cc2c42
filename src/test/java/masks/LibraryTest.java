/*
 * Checks the app's helper code one piece at a time. It covers the byte frames exchanged with the
 * mask, version parsing and comparison, and the JSON readers. It also covers HTTP calls answered
 * by the update server HostTest starts, contact lookups through a test contacts provider, the
 * saved-mask file and preferences, and a screen's title-bar helpers. Asynchronous answers are
 * awaited by pumping the main looper through HostTest.until, so callbacks posted to the main
 * thread run while the test waits.
 */
package masks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garveto.nplibrary.util.PhoneUtil;
import com.garveto.upg.Result;
import com.garveto.upg.UpdateBean;
import com.garveto.upg.bean.AppVersion;
import com.limaodong.respirator.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import masks.garveto.com.ui.ScanUI;
import masks.garveto.com.ui.device.ota.Firmware;
import masks.nopointer.com.StaticData;
import masks.nopointer.com.ble.DeviceInfo;
import masks.nopointer.com.ble.conn.ConnDevice;
import masks.nopointer.com.ble.structs.BatteryState;
import masks.nopointer.com.ble.structs.PMAndSportStruct;
import masks.nopointer.com.ble.structs.UserStruct;
import masks.nopointer.com.ble.structs.WindLevelStruct;
import masks.nopointer.com.ble.structs.dao.impl.PMAndSportStructImpl;
import masks.nopointer.com.ble.structs.dao.impl.UserStructImpl;
import masks.nopointer.com.ble.structs.dao.impl.WindLevelStructImpl;
import masks.nopointer.com.ble.util.BleUtil;
import masks.nopointer.com.data.SP;
import masks.nopointer.com.data.file;
import masks.nopointer.net.NetData;
import no.nordicsemi.android.helper.OTAUtil;

public class LibraryTest extends HostTest {

    @Test
    public void deviceFrames() {
        UserStruct user = new UserStruct();
        user.isMan = false;
        user.age = 33;
        user.height = 0x01AA;
        user.weight = 300;
        byte[] frame = new UserStructImpl().packData(user);
        // The frame is always 20 bytes. Only the first seven carry the packed fields checked here.
        assertEquals(20, frame.length);
        // Two-byte fields go low byte first: height 0x01AA appears as AA 01, and weight 300
        // (0x012C) as 2C 01.
        assertArrayEquals(new byte[]{1, 33, 74, (byte) 0xAA, 0x01, 0x2C, 0x01}, java.util.Arrays.copyOf(frame, 7));
        // Parsing the packed frame gives the same fields back.
        UserStruct back = new UserStructImpl().onParser(frame);
        assertFalse(back.isMan);
        assertEquals(0x01AA, back.height);
        assertEquals(300, back.weight);

        WindLevelStructImpl wind = new WindLevelStructImpl();
        // A packed level parses back to itself. Unknown codes fall back to OFF, both through
        // mapping (4) and through the parser (0x81).
        assertEquals(WindLevelStruct.LEVEL_2, wind.onParser(wind.packData(WindLevelStruct.LEVEL_2)));
        assertEquals(WindLevelStruct.OFF, WindLevelStruct.mapping(4));
        assertEquals(WindLevelStruct.OFF, wind.onParser(new byte[]{(byte) 0x81}));

        // Two-byte fields are little-endian: 0x10,0x27 is 0x2710 = 10000 steps, and 5,0 is 5. The
        // last byte, (byte)200, must be read unsigned to give 200.
        PMAndSportStruct sport = new PMAndSportStructImpl().onParser(new byte[]{1, 0x10, 0x27, 5, 0, 6, 0, 7, 0, (byte) 200});
        assertEquals(1, sport.sportState);
        assertEquals(10000, sport.totalStep);
        assertEquals(5, sport.totalDist);
        assertEquals(6, sport.totalKCal);
        assertEquals(7, sport.sportTime);
        assertEquals(200, sport.pmValue);

        // packData and resolveData round-trip COMPLETED. Code 7 is pinned to NORMAL.
        assertEquals(BatteryState.COMPLETED, BatteryState.NORMAL.resolveData(BatteryState.packData(BatteryState.COMPLETED)));
        assertEquals(BatteryState.NORMAL, BatteryState.mapping(7));

        // The clock is read on both sides of currentTime, so the check still passes if a second
        // ticks over during the call.
        Calendar before = Calendar.getInstance();
        byte[] time = java.util.Arrays.copyOf(BleUtil.currentTime(), 7);
        Calendar after = Calendar.getInstance();
        assertTrue(java.util.Arrays.equals(timeFrame(before), time) || java.util.Arrays.equals(timeFrame(after), time));
    }

    /**
     * Builds the expected first seven bytes of the time frame. Order: year high byte, year low
     * byte, month plus one (Calendar months start at 0), day, hour, minute, second.
     */
    private static byte[] timeFrame(Calendar c) {
        return new byte[]{(byte) (c.get(Calendar.YEAR) >> 8), (byte) c.get(Calendar.YEAR), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)};
    }

    @Test
    public void versions() throws JSONException {
        // Only the first two parts are kept, so 2.13.7 becomes 2.13. An update is offered only for
        // a strictly higher major.minor, such as 3.0 or 2.14, never for an equal or lower one.
        AppVersion v = AppVersion.parser("2.13.7");
        assertEquals("2.13", v.getVersionStr());
        assertTrue(AppVersion.enableUpdate(v, AppVersion.parser("3.0")));
        assertTrue(AppVersion.enableUpdate(v, AppVersion.parser("2.14")));
        assertFalse(AppVersion.enableUpdate(v, AppVersion.parser("2.13")));
        assertFalse(AppVersion.enableUpdate(v, AppVersion.parser("1.20")));
        // Under Robolectric the app's version name reads as 1.0.
        assertEquals("1.0", AppVersion.getVersionName(RuntimeEnvironment.getApplication()));

        // The firmware version is stored as four digits: 1203 is shown as 12.3 and compared with
        // dotted server versions, so 12.4 is newer and 12.2 is not.
        StaticData.deviceInfo.firmVersion = "1203";
        assertEquals("12.3", DeviceInfo.gteFormatFirm());
        assertTrue(DeviceInfo.canUpdateFirm("12.4"));
        assertFalse(DeviceInfo.canUpdateFirm("12.2"));
        // Stored 0201 checked against 1.12 gives no update.
        StaticData.deviceInfo.firmVersion = "0201";
        assertFalse(DeviceInfo.canUpdateFirm("1.12"));

        // Only the last byte is incremented, in hex: 19 becomes 1A, and FF wraps to 00 without
        // carrying into 78.
        assertEquals("00:12:34:56:78:00", OTAUtil.getAutoIncrementMac("00:12:34:56:78:FF"));
        assertEquals("00:12:34:56:78:1A", OTAUtil.getAutoIncrementMac("00:12:34:56:78:19"));

        // Reads version and download_url from one entry of the server's firmware JSON.
        Firmware firmware = Firmware.parserFromNet(new JSONObject("{\"version\":\"1.2\",\"download_url\":\"http://x/f.zip\"}"));
        assertEquals("1.2", firmware.version);
        assertEquals("http://x/f.zip", firmware.downUrl);
    }

    @Test
    public void jsonHelpers() throws JSONException {
        // data is kept as its JSON text. Input that is not JSON gives the text of an empty array
        // instead of throwing.
        NetData data = NetData.parserFromJson("{\"errorCode\":3,\"remark\":\"r\",\"data\":[1]}");
        assertEquals(3, data.errorCode);
        assertEquals("r", data.remark);
        assertEquals("[1]", data.jsonArray);
        assertEquals("[]", NetData.parserFromJson("{not json").jsonArray);

        // errorCode is required: without it, getResult throws JSONException rather than returning
        // a partial Result.
        Result result = Result.getResult("{\"message\":\"ok\",\"errorCode\":0}");
        assertEquals("ok", result.message);
        try {
            Result.getResult("{\"message\":\"ok\"}");
            fail();
        } catch (JSONException expected) {
        }

        // The JSON gives no size, yet size is 8248481, a value UpdateBean supplies by itself.
        UpdateBean bean = UpdateBean.parser("{\"download_url\":\"http://x/a.apk\"}");
        assertEquals("http://x/a.apk", bean.download_url);
        assertEquals("8248481", bean.size);
    }

    /**
     * Starts an asynchronous call that stores its answer in the holder, then pumps the main looper
     * for up to until's 10 seconds. The assert fails when no answer came, so a callback that never
     * fires ends the test instead of hanging it.
     */
    private static String await(Consumer<AtomicReference<String>> call) {
        AtomicReference<String> answer = new AtomicReference<>();
        call.accept(answer);
        assertTrue(until(() -> answer.get() != null));
        return answer.get();
    }

    @Test
    public void netCallsThroughTheUpdateServer() throws Exception {
        // Puts an empty archive named for PM25_01, version 1.3, into the directory the update
        // server serves. The firmware answer below is checked for that version.
        new FileOutputStream(new java.io.File(updates, "PM25_01-1.3.zip")).close();
        String firmware = "http://updates.example/app_upload/index.php/home/index/getfirmware?name=PM25_01";
        // The device name is passed with its space as given, and the answer still lists the
        // PM25_01 archive at version 1.3.
        String body = await(a -> com.garveto.upg.NetUtil.getLastFirmware("PM25 _01", new com.garveto.upg.NetCallback() {
            @Override
            public void onResponse(String result) {
                a.set(result);
            }
        }));
        assertEquals("1.3", new JSONObject(body).getJSONArray("data").getJSONObject(0).getString("version"));
        // Fetching the firmware URL directly through each helper must give the very same body.
        // Each helper must therefore reach the same server and return the text unchanged.
        assertEquals(body, await(a -> com.garveto.upg.NetUtil.requestByGET(firmware, new com.garveto.upg.NetCallback() {
            @Override
            public void onResponse(String result) {
                a.set(result);
            }
        })));
        assertEquals(body, await(a -> masks.nopointer.net.NetUtil.requestByGET(firmware, reply(a))));
        // The app-config answer carries an empty data array.
        assertEquals("[]", NetData.parserFromJson(await(a -> masks.nopointer.net.NetUtil.requestUpdateAppConfig(reply(a)))).jsonArray);
        // getWeather hands back the raw OkHttp Response, whose body is read here. onFailure is
        // left empty because only the success path is exercised.
        assertEquals(body, await(a -> masks.nopointer.net.NetUtil.getWeather(firmware, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                a.set(response.body().string());
            }
        })));

        // Port 1 on the loopback address is expected to refuse connections, so both helpers must
        // take their failure path.
        String closedPort = "http://127.0.0.1:1/";
        assertTrue(await(a -> masks.nopointer.net.NetUtil.requestByGET(closedPort, reply(a))).startsWith("failure"));
        assertTrue(await(a -> com.garveto.upg.NetUtil.requestByGET(closedPort, new com.garveto.upg.NetCallback() {
            @Override
            public void onFailure(Exception e) {
                a.set("failure");
            }
        })).startsWith("failure"));
    }

    /**
     * Folds both outcomes into one string for await. Failures get a "failure " prefix, so callers
     * can tell them from response bodies with startsWith.
     */
    private static masks.nopointer.net.NetCallback reply(AtomicReference<String> answer) {
        return new masks.nopointer.net.NetCallback() {
            @Override
            public void onResponse(String t) {
                answer.set(t);
            }

            @Override
            public void onFailure(Exception e) {
                answer.set("failure " + e.getMessage());
            }
        };
    }

    /** Android's contacts provider, as the phone would have it: one contact, or failing. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so it outlives a single test; contactNamesByNumber sets it before each step.
         * "ok" answers, "throw" raises SecurityException, "null" returns no cursor.
         */
        static String mode = "ok";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (mode.equals("throw")) {
                throw new SecurityException("no permission");
            }
            if (mode.equals("null")) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query with selection arguments carries the number in args[0]. Otherwise the number
            // is taken from the last segment of the URI, as in a phone-lookup URI.
            String number = args != null ? args[0] : uri.getLastPathSegment();
            if (number.equals("5550100")) {
                // Only 5550100 matches. A two-column projection starting with _id gets an id and
                // the name; any other gets the name followed by the number.
                cursor.addRow(projection.length == 2 && projection[0].equals("_id") ? new Object[]{1, "Ann"} : new Object[]{"Ann", number});
            }
            // A number with no match gets an empty cursor, not null.
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactNamesByNumber() {
        // Registers the provider under the contacts authority, so the queries PhoneUtil makes
        // through the ContentResolver reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Set first because the static mode may still hold a value from an earlier run.
        Contacts.mode = "ok";
        assertEquals("Ann", PhoneUtil.getDisplayNameByNumber(context, "5550100"));
        assertEquals("Ann", PhoneUtil.getContactNameByPhoneNumber(context, "5550100"));
        // An unknown number gives null from both lookups.
        assertNull(PhoneUtil.getDisplayNameByNumber(context, "5550199"));
        assertNull(PhoneUtil.getContactNameByPhoneNumber(context, "5550199"));
        // getDisplayNameByNumber turns the provider's SecurityException into null, and
        // getContactNameByPhoneNumber returns null when the provider gives no cursor.
        Contacts.mode = "throw";
        assertNull(PhoneUtil.getDisplayNameByNumber(context, "5550100"));
        Contacts.mode = "null";
        assertNull(PhoneUtil.getContactNameByPhoneNumber(context, "5550100"));
    }

    /** A saved mask that carries a class the reader must refuse. */
    static class Tampered extends ConnDevice {
        /**
         * The extra field makes the serialized object carry a Date. file.read is checked to return
         * null for this object instead of a ConnDevice.
         */
        Object payload = new Date();
    }

    @Test
    public void persistence() throws Exception {
        ConnDevice device = new ConnDevice("PM25", MAC);
        // advData is checked too, so the saved form keeps the raw advertisement bytes.
        device.advData = new byte[]{2, 1, 6};
        file.save(device);
        ConnDevice back = file.read();
        assertEquals("PM25", back.name);
        assertEquals(MAC, back.mac);
        assertArrayEquals(new byte[]{2, 1, 6}, back.advData);
        // Saving null makes read return null. A missing file and a refused object read back as
        // null as well.
        file.save(null);
        assertNull(file.read());
        // delete returning true shows that save(null) still leaves a file in place.
        assertTrue(savedDevice().delete());
        assertNull(file.read());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(savedDevice()))) {
            out.writeObject(new Tampered());
        }
        assertNull(file.read());

        // With nothing saved, the last result reads as an empty string.
        assertEquals("", SP.getLastResult());
        SP.saveLastResult("88");
        assertEquals("88", SP.getLastResult());
    }

    @Test
    public void titleBarHelpers() throws InterruptedException {
        // setup runs create, start and resume, so the title-bar views exist before the helpers are
        // called.
        ScanUI screen = Robolectric.buildActivity(ScanUI.class).setup().get();
        TextView left = screen.findViewById(R.id.leftText);
        ImageView leftIcon = screen.findViewById(R.id.leftIcon);
        ImageView rightIcon = screen.findViewById(R.id.rightIcon);
        TextView right = screen.findViewById(R.id.rightText);

        // An empty left text hides the left label, and a non-empty one shows it again.
        screen.initTitleTxt("", R.string.scan_device, null);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals("扫描设备", ((TextView) screen.findViewById(R.id.centerText)).getText().toString());
        screen.initTitleTxt("back", "title", null);
        assertEquals(View.VISIBLE, left.getVisibility());

        // An icon id of 0 hides that icon, and any other id shows it.
        screen.initTitleIcon(0, R.mipmap.ic_conn);
        assertEquals(View.GONE, leftIcon.getVisibility());
        assertEquals(View.VISIBLE, rightIcon.getVisibility());
        screen.initTitleIcon(R.mipmap.ic_back, 0);
        assertEquals(View.VISIBLE, leftIcon.getVisibility());
        assertEquals(View.GONE, rightIcon.getVisibility());

        screen.enableRightImage(R.mipmap.ic_conn);
        assertEquals(View.VISIBLE, rightIcon.getVisibility());
        // With true for the text and false for the icon, only the right text is hidden.
        screen.disableRight(true, false);
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.VISIBLE, rightIcon.getVisibility());
        screen.enableRightText(R.string.start_scan);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("开始扫描", right.getText().toString());

        // toast is called from another thread. The toast is only seen after idle runs the main
        // looper, so toast hands its work to that looper.
        Thread worker = new Thread(() -> screen.toast("from a worker"));
        worker.start();
        worker.join();
        idle();
        assertEquals("from a worker", ShadowToast.getTextOfLatestToast());

        // The left area acts as back and finishes the screen.
        screen.findViewById(R.id.leftLayout).performClick();
        assertTrue(screen.isFinishing());
    }
}
