/*
 * Checks under Robolectric that the application object is the AppController instance and that
 * ActiveAndroid saves, reads and deletes a User_Table row.
 */
package com.galteto.rayanbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndStoresUsersThroughTheOrm() {
        // getInstance must return the very application object Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), AppController.getInstance());

        User_Table user = new User_Table();
        user.memId = "7";
        user.firstname = "علی";
        user.save();

        // The row is found again by memId through a bound query parameter.
        User_Table read = new Select().from(User_Table.class).where("memId = ?", "7").executeSingle();
        assertEquals("علی", read.firstname);

        // After the delete, no row is left for that id, so the same select returns null.
        new Delete().from(User_Table.class).where("memId = ?", "7").execute();
        assertNull(new Select().from(User_Table.class).where("memId = ?", "7").executeSingle());
    }
}
