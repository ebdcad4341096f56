package de.norlalin.htd.android.lib;

import android.util.Pair;

import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * The entitlement proof goes as one multipart upload: each file under its name, with alias, ticket type and KVP.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseEntitlementTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        DatabaseHelper db = ShellTestSupport.freshDatabase();
        db.setValue("uid", "01701234567");
        server = StandInServer.start(0);
        ServerUrls.storeServerUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void upload_sendsTheFilesWithTheAccount() throws Exception {
        final Map<String, byte[]>[] received = new Map[1];
        server.setEntitlementHandler(parts -> {
            received[0] = parts;
            return "OK";
        });
        File proof = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ausweis.jpg");
        FileOutputStream out = new FileOutputStream(proof);
        out.write(new byte[]{1, 2, 3});
        out.close();

        Pair<Integer, String> result = EntitlementFragment.upload(new ArrayList<>(Collections.singletonList(proof)), "1234");

        assertEquals(200, (int) result.first);
        assertEquals(3, received[0].get("ausweis.jpg").length);
        assertEquals("01701234567", new String(received[0].get("alias")));
        assertEquals("YoungTicketPLUS", new String(received[0].get("ticketType")));
    }
}
