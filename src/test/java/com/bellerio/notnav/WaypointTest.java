/*
 * Robolectric tests of waypoints. They cover list order and sort toggles, adding by address
 * search, editing with a picked address then deleting, and dumping to external storage then
 * loading by merge or overwrite. They also cover the database upgrade path. Each test opens a
 * WaypointDataSource on the application context and checks stored rows through it alongside the
 * screens. The helpers build activities from the intents the previous screen started, since
 * Robolectric only records those intents.
 */
package com.bellerio.notnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {
    /**
     * Opened before each test by openData, and used to insert rows and check what the screens
     * saved.
     */
    private WaypointDataSource mData;

    @Before
    public void openData() {
        mData = new WaypointDataSource(Host.app());
        mData.open();
    }

    /**
     * Reads each adapter row through toString, the text the tests compare against.
     */
    private static List<String> rows(ListView list) {
        List<String> rv = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rv.add(adapter.getItem(i).toString());
        }
        return rv;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * A PopupMenu is used only to obtain an empty Menu. The activity fills it with its options
     * menu, and the item with the given id is then invoked.
     */
    private static void menu(WaypointListActivity list, int id) {
        Menu menu = new PopupMenu(list, list.getListView()).getMenu();
        list.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(id, 0);
    }

    /**
     * Message of the most recent AlertDialog. This fails if no dialog has been shown.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Searches the manual entry page for the text and clicks the first address found. */
    private static void searchAndPick(WaypointManualEntryActivity manual, String text) throws Exception {
        ((EditText) manual.findViewById(R.id.waypointManualAddress)).setText(text);
        manual.findViewById(R.id.search).performClick();
        // Search results arrive later, so the test waits until the list has at least one row
        // before clicking it.
        assertTrue(Host.await(() -> manual.getListView().getAdapter().getCount() > 0));
        shadowOf(manual.getListView()).performItemClick(0);
    }

    @Test
    public void listIsNewestFirstSortsToggleAndARowOpensItsEditPage() throws Exception {
        mData.insertWaypoint("Bravo", 52.1, 0.1, false);
        // Saved dates have one-second resolution (see the format checked below), so the pauses
        // give each waypoint a distinct time.
        Thread.sleep(1100);
        mData.insertWaypoint("Alpha", 52.2, 0.1, false);
        Thread.sleep(1100);
        mData.insertWaypoint("Charlie", 52.3, 0.1, false);
        WaypointListActivity list = open(WaypointListActivity.class, null);
        // Newest first by default.
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), rows(list.getListView()));
        // The first press of sortAZ sorts A to Z and the second reverses it.
        list.findViewById(R.id.sortAZ).performClick();
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), rows(list.getListView()));
        list.findViewById(R.id.sortAZ).performClick();
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), rows(list.getListView()));
        // The first press of sortDate gives oldest first and the second gives newest first again.
        list.findViewById(R.id.sortDate).performClick();
        assertEquals(List.of("Bravo", "Alpha", "Charlie"), rows(list.getListView()));
        list.findViewById(R.id.sortDate).performClick();
        assertEquals(List.of("Charlie", "Alpha", "Bravo"), rows(list.getListView()));

        // Row 1 in newest-first order is Alpha.
        shadowOf(list.getListView()).performItemClick(1);
        WaypointAddActivity edit = open(WaypointAddActivity.class, started(list));
        assertEquals("Alpha", ((EditText) edit.findViewById(R.id.waypointName)).getText().toString());
        // The edit page shows the stored date as yyyy-MM-dd HH:mm:ss.
        assertTrue(((TextView) edit.findViewById(R.id.waypointDate)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void addAWaypointByAddressSearch() throws Exception {
        WaypointListActivity list = open(WaypointListActivity.class, null);
        list.findViewById(R.id.addWaypoint).performClick();
        WaypointManualEntryActivity manual = open(WaypointManualEntryActivity.class, started(list));

        // A search with an empty field must give no rows. The sleep and idle give any search time
        // to finish before the count is read.
        manual.findViewById(R.id.search).performClick();
        Thread.sleep(200);
        Host.idle(10);
        assertEquals(0, manual.getListView().getAdapter().getCount());

        searchAndPick(manual, "chapel street");
        // The row text ends with a space.
        assertEquals("1 Chapel Street Ashby Vale AV1 4CS ", rows(manual.getListView()).get(0));
        WaypointAddActivity add = open(WaypointAddActivity.class, started(manual));
        // A new waypoint page has no delete button.
        assertNull(add.findViewById(R.id.waypointDelete));
        add.findViewById(R.id.save).performClick();
        // The saved name is the street line of the picked address.
        WaypointModel saved = mData.getForName("1 Chapel Street");
        assertEquals(0.1197, saved.longitude, 1e-9);
        assertTrue(add.isFinishing());
    }

    @Test
    public void editWithManualAddressThenDelete() throws Exception {
        WaypointModel gate = mData.insertWaypoint("Gate", 52.1, 0.1, false);
        Intent intent = new Intent(Host.app(), WaypointAddActivity.class)
                .putExtra("com.bellerio.notnav.waypoint_action", "update")
                .putExtra("com.bellerio.notnav.waypoint_cid", gate.id);
        WaypointAddActivity edit = open(WaypointAddActivity.class, intent);

        // The manual page is started for a result. Robolectric does not pass results back, so the
        // test hands the manual page's result intent to the edit page itself.
        edit.findViewById(R.id.manual).performClick();
        Intent manualIntent = started(edit);
        WaypointManualEntryActivity manual = open(WaypointManualEntryActivity.class, manualIntent);
        searchAndPick(manual, "Mill Cafe");
        assertTrue(manual.isFinishing());
        shadowOf(edit).receiveResult(manualIntent, Activity.RESULT_OK, shadowOf(manual).getResultIntent());
        assertEquals("Mill Cafe", ((EditText) edit.findViewById(R.id.waypointName)).getText().toString());
        ((android.widget.CheckBox) edit.findViewById(R.id.waypointActivate)).setChecked(true);
        edit.findViewById(R.id.save).performClick();
        WaypointModel saved = mData.getForCid(gate.id);
        assertEquals("Mill Cafe", saved.name);
        // The coordinates are those of the picked place, not the original 52.1.
        assertEquals(52.19966, saved.latitude, 1e-9);
        assertTrue(saved.activate);

        // Reopening with the same update intent shows the delete button for the existing row.
        edit = open(WaypointAddActivity.class, intent);
        edit.findViewById(R.id.waypointDelete).performClick();
        assertTrue(mData.getAllWaypoints().isEmpty());
    }

    @Test
    public void dumpThenLoadMergingOrOverwritingAndTheNoStorageDialog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WaypointModel alpha = mData.insertWaypoint("Alpha", 52.1, 0.1, true);
        WaypointModel bravo = mData.insertWaypoint("Bravo", 52.2, 0.2, false);
        WaypointListActivity list = open(WaypointListActivity.class, null);
        menu(list, R.id.menu_dump);
        // The dump writes both rows.
        assertEquals("2 waypoints copied to external storage.", dialogMessage());

        // Alpha is renamed ALPHA and moved to (1, 1), and Bravo is deleted, before loading the
        // dump back.
        mData.updateWaypoint(alpha.id, "ALPHA", 1, 1, false);
        mData.deleteWaypoint(bravo);
        menu(list, R.id.menu_load_merge);
        // The merge loads only one row, Bravo. The lookup by "alpha" then finds ALPHA still at
        // latitude 1, so a merge keeps the edited row.
        assertEquals("1 waypoints loaded from external storage.", dialogMessage());
        assertEquals(1, mData.getForName("alpha").latitude, 0);
        // Only the first two rows are compared, after sorting, so their order does not matter.
        assertEquals(List.of("ALPHA", "Bravo"), rows(list.getListView()).subList(0, 2).stream().sorted().toList());

        menu(list, R.id.menu_load_over);
        // Overwrite loads both rows: Alpha's name, latitude and activate flag come back, and there
        // are still only two rows.
        assertEquals("2 waypoints loaded from external storage.", dialogMessage());
        WaypointModel back = mData.getForName("alpha");
        assertEquals("Alpha", back.name);
        assertEquals(52.1, back.latitude, 0);
        assertTrue(back.activate);
        assertEquals(2, mData.getAllWaypoints().size());

        // With storage removed, the dump shows a dialog instead of writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu(list, R.id.menu_dump);
        assertEquals("External storage is not available.", dialogMessage());
    }

    @Test
    public void upgradeFromVersionTwoKeepsRowsAndAnyOtherDropsThem() {
        WaypointSQLHelper helper = new WaypointSQLHelper(Host.app());
        // create(null) makes an in-memory database.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
        // The table has the version-2 shape, with no datetime column.
        db.execSQL("create table waypoint(_id integer primary key autoincrement, name text not null,"
                + " latitude DOUBLE NOT NULL, longitude DOUBLE NOT NULL, activate INTEGER NOT NULL)");
        db.execSQL("insert into waypoint(name, latitude, longitude, activate) values ('Old', 1, 2, 0)");
        helper.onUpgrade(db, 2, 3);
        // Selecting datetime only works if the upgrade added the column. The old row keeps its
        // name and gets null there.
        android.database.Cursor c = db.rawQuery("select name, datetime from waypoint", null);
        assertTrue(c.moveToFirst());
        assertEquals("Old", c.getString(0));
        assertTrue(c.isNull(1));
        c.close();
        // An upgrade from version 1 keeps no rows.
        helper.onUpgrade(db, 1, 3);
        c = db.rawQuery("select count(*) from waypoint", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
