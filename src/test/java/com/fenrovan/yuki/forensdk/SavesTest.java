/*
 * Tests the save backup cycle on a MyGameActivity from BehindTheCheck. gameDb writes a SQLite save
 * with a _userID row, and backup reaches the private BackupDatabase. RestoreDatabase,
 * DeleteDatabase and upgradeGoogle2Firebase are checked through the callback codes collected in
 * results: 0 for success, 1 for a refusal or a declined delete, 2 for a missing backup or
 * permission. setUp runs before each test, marking storage mounted and granting both storage
 * permissions that the save paths check.
 */
package com.fenrovan.yuki.forensdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    private static final String DB = "game.db";
    private MyGameActivity game;
    private File saves;
    /**
     * Callback codes in arrival order, so one test can assert a sequence such as 1, 1, 2.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game = BehindTheCheck.game();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        saves = new File(Environment.getExternalStorageDirectory(), "mergeelf");
    }

    /** The game's own save: a SQLite file with table storage holding the _userID row. */
    private File gameDb(String userId) {
        File file = new File(game.getExternalFilesDir(null), DB);
        // Deleting first matters because the create table below has no IF NOT EXISTS and would
        // fail on an existing file.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table storage(file text, data text)");
        ContentValues row = new ContentValues();
        row.put("file", "_userID");
        row.put("data", userId);
        db.insert("storage", null, row);
        // put overwrites both keys, so the second insert adds a separate level row while the
        // _userID row stays as it was.
        row.put("file", "level");
        row.put("data", "12");
        db.insert("storage", null, row);
        db.close();
        return file;
    }

    private String userIdIn(File dbFile) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select data from storage where file=?", new String[]{"_userID"})) {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            // try-with-resources closes the cursor before this finally closes the database.
            db.close();
        }
    }

    /**
     * BackupDatabase is private, so it is reached by name through reflection.
     */
    private void backup(String userId) throws Exception {
        BehindTheCheck.call(game, "BackupDatabase", DB, userId);
    }

    @Test
    public void backupEncryptsTheSaveAndRestoreBringsItBack() throws Exception {
        File db = gameDb("user-0001");
        byte[] plain = Files.readAllBytes(db.toPath());
        backup("user-0001");

        File encrypted = new File(saves, "dbeuser-0001");
        assertTrue(game.hasDatabase("user-0001"));
        // Every SQLite file starts with "SQLite format"; ISO-8859-1 maps each byte to one char, so
        // the missing header shows the backup is not plain.
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), "ISO-8859-1").contains("SQLite format"));
        // The path string is name, dash, byte length and ';', for example dbeuser-0001-4096; for a
        // 4096-byte backup.
        assertEquals("dbeuser-0001-" + encrypted.length() + ";", game.getSDPath());

        db.delete();
        game.RestoreDatabase("user-0001", DB, results::add);
        assertEquals(List.of(0), results);
        assertArrayEquals(plain, Files.readAllBytes(new File(game.getExternalFilesDir(null), DB).toPath()));
        // Restore leaves no dbd-named file behind.
        assertFalse(new File(saves, "dbduser-0001").exists());
    }

    @Test
    public void restoreRefusesAnotherUsersSaveAndABadFileAndReportsAMissingOne() throws Exception {
        gameDb("someone-else");
        backup("user-0002");
        game.RestoreDatabase("user-0002", DB, results::add);

        Files.write(new File(saves, "dbeuser-0003").toPath(), new byte[]{1, 2, 3});
        game.RestoreDatabase("user-0003", DB, results::add);

        game.RestoreDatabase("user-0004", DB, results::add);
        assertFalse(game.hasDatabase("user-0004"));
        assertEquals(List.of(1, 1, 2), results);
    }

    @Test
    public void restoreWithoutPermissionGivesTwo() {
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        game.RestoreDatabase("user-0005", DB, results::add);
        // With write denied, restore asks for permission; answering request code 40002 with
        // nothing granted makes the callback report 2.
        game.onRequestPermissionsResult(40002, new String[0], new int[0]);
        assertEquals(List.of(2), results);
    }

    @Test
    public void upgradeMovesTheGoogleSaveToTheFirebaseId() throws Exception {
        gameDb("12345678901234567890");
        backup("12345678901234567890");
        BehindTheCheck.call(game, "upgradeGoogle2Firebase", "12345678901234567890", "fb-uid");

        assertFalse(game.hasDatabase("12345678901234567890"));
        assertTrue(new File(saves, "dbe12345678901234567890_backG").exists());
        assertTrue(game.hasDatabase("fb-uid"));
        assertFalse(new File(saves, "dbdfb-uid").exists());

        game.RestoreDatabase("fb-uid", DB, results::add);
        assertEquals(List.of(0), results);
        assertEquals("fb-uid", userIdIn(new File(game.getExternalFilesDir(null), DB)));
    }

    @Test
    public void deleteAsksFirstAndOnlyYesDeletes() throws Exception {
        gameDb("user-0006");
        backup("user-0006");
        game.DeleteDatabase("user-0006", results::add, "删除存档", "确定删除？", "是", "否");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除存档", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.hasDatabase("user-0006"));

        game.DeleteDatabase("user-0006", results::add, "删除存档", "确定删除？", "是", "否");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.hasDatabase("user-0006"));
        assertEquals(List.of(1, 0), results);
        assertEquals("", game.getSDPath());
    }

    @Test
    public void nothingIsSavedWhenStorageIsNotMounted() {
        assertEquals("", game.getSDPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(game.saveFileToSdcard("mergeelf", "a", new byte[]{1}));
        assertFalse(saves.exists());
    }
}
