/*
 * Checks two layers of stored RTK settings: the RtkManager2 cache and the RtkDao record table. The
 * cache is switched with setCache and pointed at the app's storage with initCachePath, and only
 * then do saveCache and cacheConfig work. The record table is driven directly, with hand-made
 * RtkInfo rows. Configs are compared through their Gson JSON, so nested config objects match field
 * by field without relying on any equals method. The @After hook turns the cache off again,
 * because RtkManager2 is a singleton and its cache setting would otherwise carry into later tests.
 */
package cn.rensator.rtklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.db.RtkDao;
import cn.rensator.rtklib.db.RtkDataBase;
import cn.rensator.rtklib.db.RtkInfo;

import com.google.gson.Gson;

import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {
    /**
     * Robolectric's application gives a real Context, so the cache path and the database can be
     * created without a device.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    @After
    public void noCache() {
        RtkManager2.getInstance().setCache(false);
    }

    /**
     * Two objects count as equal when Gson writes the same JSON for both. That means every
     * serialized field has the same value, whatever equals the classes define.
     */
    private void assertSameFields(Object expected, Object actual) {
        assertEquals(gson.toJson(expected), gson.toJson(actual));
    }

    @Test
    public void savedConfigsComeBackPerType() {
        RtkManager2 manager = RtkManager2.getInstance().setCache(true).initCachePath(context);
        RtkConfigInfo.Builder b = new RtkConfigInfo.Builder();
        RtkConfigInfo ntrip = b.buildCorsRtk("caster.test", 2101, "RTCM32_GGB", "rover", "secret");
        RtkConfigInfo qx = b.buildQxRtk("dev1", "i208", "AK", "key", "secret");
        RtkConfigInfo cmcc = b.buildCmccRtk("dev1", "cmcc.test", "WGS84", "NODE3", "u", "p", "cmcc_etpr");
        RtkConfigInfo radio = b.buildRadioRtk(new RtkConfigInfo.RadioConfigInfo.Builder()
                .setRadioType(RadioType.HX).setRadioChannel(7).setPrt("SATEL").setRadioRate(463.125f).build());
        // Built as a QX account but saved under AUTO, to check that the AUTO slot keeps the
        // underlying type.
        RtkConfigInfo auto = b.buildQxRtk("tmp", "i208", "DSK", "k2", "s2");
        manager.saveCache(RtkType.NTRIP, ntrip);
        manager.saveCache(RtkType.QX, qx);
        manager.saveCache(RtkType.CMCC, cmcc);
        manager.saveCache(RtkType.RADIO, radio);
        manager.saveCache(RtkType.AUTO, auto);

        assertSameFields(ntrip.getNtripConfigInfo(), manager.cacheConfig(RtkType.NTRIP).getNtripConfigInfo());
        assertSameFields(qx.getQxConfigInfo(), manager.cacheConfig(RtkType.QX).getQxConfigInfo());
        assertSameFields(cmcc.getCmccConfigInfo(), manager.cacheConfig(RtkType.CMCC).getCmccConfigInfo());
        assertEquals(radio.getRadioConfigInfo().builder, manager.cacheConfig(RtkType.RADIO).getRadioConfigInfo().builder);
        // Reading the AUTO slot gives back a config still typed QX but flagged as auto mode. The
        // manager's mode reads AUTO afterwards.
        RtkConfigInfo cachedAuto = manager.cacheConfig(RtkType.AUTO);
        assertEquals(RtkType.QX, cachedAuto.getRtkType());
        assertTrue(cachedAuto.isAutoMode());
        assertSameFields(auto.getQxConfigInfo(), cachedAuto.getQxConfigInfo());
        assertEquals(RtkType.AUTO, manager.getRtkMode());

        // With the cache off, this save of a different NTRIP config must be ignored and reads must
        // give null. Turning the cache back on must show the earlier caster.test entry, proving
        // the disabled save did not overwrite it.
        manager.setCache(false);
        manager.saveCache(RtkType.NTRIP, b.buildCorsRtk("other.test", 1, "X", "a", "b"));
        assertNull(manager.cacheConfig(RtkType.NTRIP));
        manager.setCache(true);
        assertEquals("caster.test", manager.cacheConfig(RtkType.NTRIP).getNtripConfigInfo().serverHost);
    }

    @Test
    public void recordStoreKeepsRecordsOnSqlite() throws Exception {
        RtkDao dao = RtkDataBase.getInstance(context).getRtkDao();
        // The DAO calls run on a worker thread while get() waits for them. An assertion that fails
        // inside comes back wrapped in an ExecutionException, so the test still fails.
        Executors.newSingleThreadExecutor().submit(() -> {
            dao.addRecord(record("NTRIP", null, "{\"a\":1}", 1));
            dao.addRecord(record("QX", null, "{\"b\":2}", 2));
            // This AUTO row holds QX as its autoType and the same JSON as the QX row.
            // loadInfoByType("QX") still finds one row, so the lookup matches rtkType only, not
            // autoType.
            dao.addRecord(record("AUTO", "QX", "{\"b\":2}", 3));
            assertEquals(3, dao.loadAll().size());
            assertEquals(1, dao.loadInfoByType("QX").size());
            assertEquals("QX", dao.loadRecordByType("AUTO").autoType);
            assertEquals(1, dao.loadSameRtkInfo("NTRIP", "{\"a\":1}").size());
            // The last record is the one with createTime 3. Once it is deleted, the QX row with
            // time 2 becomes the last, and no AUTO row remains.
            RtkInfo last = dao.loadLastRecord();
            assertEquals("AUTO", last.rtkType);
            dao.deleteRecord(last);
            assertEquals("QX", dao.loadLastRecord().rtkType);
            assertNull(dao.loadRecordByType("AUTO"));
            return null;
        }).get();
    }

    /**
     * Builds an unsaved row. autoType is null for every type except AUTO.
     */
    private static RtkInfo record(String type, String autoType, String config, long time) {
        RtkInfo info = new RtkInfo();
        info.rtkType = type;
        info.autoType = autoType;
        info.configInfo = config;
        info.createTime = time;
        return info;
    }
}
