/*
 * Checks the call history store against a real SQLite database under Robolectric. Entries come
 * back newest first, saving a contact again keeps a single entry for it, and deleting an entry
 * taken from the list removes it from the store.
 */
package org.norrira.activities;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryDbHelperTest {

    @Test
    public void savesListsNewestFirstAndDeletes() {
        CallHistoryDbHelper history = new CallHistoryDbHelper(RuntimeEnvironment.getApplication());
        history.saveCall(new Credentials("Ann", "1700000000000", "4471", ""));
        history.saveCall(new Credentials("Bob", "1700000009000", "4472", ""));
        // Calling Ann again moves her to the top with the new time.
        history.saveCall(new Credentials("Ann", "1700000099000", "4471", ""));

        // Two entries remain, and 1700000099000 is later than Bob's 1700000009000, which is why
        // Ann is first.
        List<Credentials> calls = history.getCallHistory();
        assertEquals(2, calls.size());
        assertEquals("Ann", calls.get(0).getName());
        assertEquals("1700000099000", calls.get(0).getDateAndTime());
        assertEquals("4472", calls.get(1).getNumber());

        history.deleteCall(calls.get(0));
        calls = history.getCallHistory();
        assertEquals(1, calls.size());
        assertEquals("Bob", calls.get(0).getName());
    }
}
