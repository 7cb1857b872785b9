/*
 * Robolectric tests for NotificationProcessor's keyset handling and for PaymentSourceHandler's tag
 * query on a WorkDatabase. The processor helper stores its keyset in the preferences file
 * "keyset_prefs" under "keyset". It gets an AES128_GCM template only when asked, so without one it
 * can only read a keyset that is already stored. stored() reads the saved hex back and parses it
 * as a Keyset.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;

import java.io.CharConversionException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.work.impl.WorkDatabase_Impl;
import app.keyset.KeysetTemplate;
import app.payment.parse.PaymentSourceHandler;
import app.payment.parse.SoundboxUtils;
import app.sqlite.DatabaseConfiguration;

@RunWith(RobolectricTestRunner.class)
public class LibraryCodeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private NotificationProcessor processor(boolean withTemplate) throws GeneralSecurityException {
        // Initialization and the keystore master URI are set before the template, matching the
        // order every test relies on.
        NotificationProcessor processor = new NotificationProcessor();
        processor.initialize(context, "keyset", "keyset_prefs");
        processor.setMasterKeyUri("android-keystore://master");
        if (withTemplate) {
            // Registering AEAD is needed before the AES128_GCM template can be looked up.
            AeadConfig.register();
            processor.keysetTemplate = new KeysetTemplate(KeyTemplates.get("AES128_GCM"));
        }
        return processor;
    }

    private Keyset stored() throws Exception {
        String hex = context.getSharedPreferences("keyset_prefs", 0).getString("keyset", null);
        // The preference holds the keyset as hex, which is decoded and then parsed with an empty
        // extension registry.
        return Keyset.parseFrom(SoundboxUtils.decodeHex(hex), com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite.getEmptyRegistry());
    }

    @Test
    public void keysetIsCreatedOnceAndReadBack() throws Exception {
        // The first processor with a template generates and saves the keyset.
        processor(true).getKeysetManager();
        Keyset created = stored();
        assertEquals(1, created.getKeyCount());
        assertEquals(KeyStatusType.ENABLED, created.getKey(0).getStatus());
        assertEquals(created.getKey(0).getKeyId(), created.getPrimaryKeyId());
        // A second processor has to read the saved keyset rather than create a new one: the handle
        // equals the stored keyset, and the stored value stays unchanged.
        Keyset reread = processor(true).getKeysetManager().keysetManager.getHandle().keyset;
        assertEquals(created, reread);
        assertEquals(created, stored());
    }

    @Test
    public void keysetErrors() throws Exception {
        // With no saved keyset and no template there is nothing to read and nothing to generate
        // from.
        Exception missing = assertThrows(GeneralSecurityException.class, () -> processor(false).getKeysetManager());
        assertEquals("cannot read or generate keyset", missing.getMessage());
        // A master key URI with the aws-kms scheme is refused when it is set.
        assertThrows(IllegalArgumentException.class, () -> new NotificationProcessor().setMasterKeyUri("aws-kms://key"));
        // commit writes synchronously, so the next processor reads the bad value.
        context.getSharedPreferences("keyset_prefs", 0).edit().putString("keyset", "not hex").commit();
        // A value that is not hex fails while decoding, before any keyset is parsed.
        Exception unreadable = assertThrows(CharConversionException.class, () -> processor(false).getKeysetManager());
        assertEquals("can't read keyset; the pref value keyset is not a valid hex string", unreadable.getMessage());
        context.getSharedPreferences("keyset_prefs", 0).edit().putString("keyset", "").commit();
        Exception empty = assertThrows(GeneralSecurityException.class, () -> processor(false).getKeysetManager());
        assertEquals("empty keyset", empty.getMessage());
    }

    @Test
    public void tagQueryReturnsTheDistinctTagsOfOneWorkSpec() {
        WorkDatabase_Impl db = new WorkDatabase_Impl(new DatabaseConfiguration(context, "work.db", new SupportSQLiteOpenHelper.Callback(), false, false));
        // Work spec "a" gets two distinct tags and "b" gets one, so the query must filter by id.
        for (String[] row : new String[][]{{"sync", "a"}, {"upload", "a"}, {"sync", "b"}}) {
            db.database.execSQL("INSERT INTO worktag (tag, work_spec_id) VALUES (?, ?)", row);
        }
        PaymentSourceHandler dao = new PaymentSourceHandler(db);
        List<String> tags = dao.getTagsForWorkSpec("a");
        // The query gives no order, so the tags are sorted before comparing them to a fixed list.
        tags.sort(null);
        assertEquals(Arrays.asList("sync", "upload"), tags);
        // A null id matches no rows and gives an empty list.
        assertTrue(dao.getTagsForWorkSpec(null).isEmpty());
        db.close();
    }
}
