/*
 * Saves and loads strings by record id in a record store with a fixed name, opening it before each
 * call and closing it after. Before any access, ensureRecords makes sure at least two records
 * exist, each holding "0". Failures are swallowed: saves are skipped and loads return "0".
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

	private static RecordStore store = null;


	private static boolean open() {
		if (store != null)
			close();

			try {
				store = RecordStore.openRecordStore("D129083B", true);
			} catch (Exception e) {
				return false;
			}
		return true;
	}

	private static void close() {
		try {
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {

		}
	}

	private static boolean ensureRecords() {
		open();

		try {
			int number = store.getNumRecords();
			// A new store gets two records. A store holding one gets two more.
			if (number < 2) {
				store.addRecord("0".getBytes(), 0, 1);
				store.addRecord("0".getBytes(), 0, 1);
			}
		} catch (Exception e) {
			close();
			return false;
		}
		return true;
	}


	public static void saveRecord(int id, String value) {
		if (!ensureRecords()) {
			return;
		}

		try {
			store.setRecord(id, value.getBytes(), 0, value.length());
		} catch (Exception ignored) {}
		close();
	}

	public static String loadRecord(int id) {
		if (!ensureRecords()) {
			return "0";
		}

		String value = "";
		try	{
			byte[] data = store.getRecord(id);
			for (int i = 0; i < data.length; i++)
				value = value + (char) data[i];
		}
		catch (Exception e)
		{
			close();
			return "0";
		}
		close();

		// A record that reads back empty also returns "0".
		return (value.length() < 1) ? "0" : value;
	}
}
