/*
 * Keeps one persisted string per slot in a record store whose name is a fixed prefix plus the slot
 * index, stored as writeUTF data in record 1. The opened flag records that the value has been
 * loaded: readValue loads it once by opening and closing the store, and later opens only fetch a
 * handle. saveValue writes record 1, opening the store first and closing it afterwards when no
 * handle is held.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreSlot {
    private RecordStore store;
    private boolean opened = false;
    private String value;
    private int slotIndex;

    public RecordStoreSlot(MAD_GK game, int slotIndex) {
        this.slotIndex = slotIndex;
    }

    /**
     * Opens or creates the store on every call; only the first successful call seeds or reads the
     * value, and the store is normally left open for the caller to close.
     */
    private void openStore() {
        try {
            this.store = RecordStore.openRecordStore("DeathCzxdnp" + this.slotIndex, true);
            if (this.opened) {
                return;
            }

            // A new store gets "0" as its first record, which becomes record 1 for the setRecord
            // calls in saveValue.
            if (this.store.getNumRecords() == 0) {
                this.value = "0";
                byte[] data = null;
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);

                try {
                    try {
                        dataStream.writeUTF(this.value);
                        data = byteStream.toByteArray();
                        dataStream.close();
                    } catch (IOException e) {
                        System.out.println(e);
                        throw new RecordStoreException();
                    }

                    this.store.addRecord(data, 0, data.length);
                } catch (RecordStoreException e) {
                    this.closeStore();
                    System.out.println(e);
                }
            } else {
                byte[] data;
                if ((data = this.store.getRecord(1)) != null) {

                    try {
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                        DataInputStream dataStream = new DataInputStream(byteStream);
                        this.value = dataStream.readUTF();
                        dataStream.close();
                        // An empty stored string is turned into "0" and written back; the store is
                        // open here, so saveValue writes directly without reopening.
                        if (this.value.equals("")) {
                            this.value = "0";
                            this.saveValue(this.value);
                        }
                    } catch (IOException e) {
                    }
                }
            }

            this.opened = true;
        } catch (RecordStoreException recordStoreException) {
            System.out.println(recordStoreException);
        }
    }

    private void closeStore() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            this.store = null;
        }

    }

    public final void saveValue(String value) {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream;
                (dataStream = new DataOutputStream(byteStream)).writeUTF(value);
                data = byteStream.toByteArray();
                dataStream.close();
            } catch (IOException e) {
                throw new RecordStoreException();
            }

            // With no handle, openStore leaves one open (loading the value first if this is the
            // first access), the record is written, then the store is closed again.
            if (this.store == null) {
                this.openStore();
                this.store.setRecord(1, data, 0, data.length);
                this.closeStore();
            } else {
                this.store.setRecord(1, data, 0, data.length);
            }

            // The cached value changes only after setRecord succeeds; a failed write is dropped
            // silently and leaves it as before.
            this.value = value;
        } catch (RecordStoreException e) {
        }
    }

    static String readValue(RecordStoreSlot slot) {
        if (!slot.opened) {
            slot.openStore();
            slot.closeStore();
        }

        // Null when the store could not be opened or its record could not be decoded.
        return slot.value;
    }
}
