/*
 * Loads the saved settings from the "config" record store and returns them as a new instance. It
 * opens the store, creating it if needed, reads the first record the enumeration yields and
 * decodes it into the public fields, then closes the store. If the store has no records, the field
 * initializers stand as defaults. Every record store or stream failure is rethrown as
 * ProgramException.
 */
package ralneto.calendar;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ralneto.support.ProgramException;

public final class ConfigStore {

	public int hourOffset = 0;
	public int textSize = -1;
	public boolean diacritics = false;

	public static ConfigStore load() {
		RecordStore r;
		try {
			// Passing true creates an empty store when none exists, so a first run returns
			// defaults instead of failing.
			r = RecordStore.openRecordStore("config", true);
		} catch (RecordStoreFullException e) {
			throw new ProgramException(e);
		} catch (RecordStoreNotFoundException e) {
			throw new ProgramException(e);
		} catch (RecordStoreException e) {
			throw new ProgramException(e);
		}

		RecordEnumeration en;
		try {
			// No filter and no comparator are given, so the record order is up to the platform. If
			// several records exist, only the one that comes first is read.
			en = r.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException e) {
			throw new ProgramException(e);
		}

		ConfigStore cfg = new ConfigStore();

		if (en.hasNextElement()) {
			ByteArrayInputStream bytes;
			try {
				bytes = new ByteArrayInputStream(en.nextRecord());
			} catch (InvalidRecordIDException e) {
				throw new ProgramException(e);
			} catch (RecordStoreNotOpenException e) {
				throw new ProgramException(e);
			} catch (RecordStoreException e) {
				throw new ProgramException(e);
			}

			DataInputStream in = new DataInputStream(bytes);

			try {
				// The record holds int hourOffset, int textSize and boolean diacritics, 9 bytes in all.
				// A shorter record ends in EOFException.
				cfg.hourOffset = in.readInt();
				cfg.textSize = in.readInt();
				cfg.diacritics = in.readBoolean();
			} catch (IOException e) {
				throw new ProgramException(e);
			}
		}

		try {
			r.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			throw new ProgramException(e);
		} catch (RecordStoreException e) {
			throw new ProgramException(e);
		}

		return cfg;
	}

}
