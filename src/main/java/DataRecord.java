/*
 * Holds a bundle of values whose shape is set by its kind. The static per-kind count tables decide
 * how many ints, int rows, longs, strings, string rows and booleans a record gets, and every
 * constructor sizes the arrays from them through allocateArrays. serialize and the byte-array
 * constructor share one binary layout, written and read in the same field order with
 * DataOutputStream and DataInputStream. Node links travel in that layout as short uids.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DataRecord {
    /**
     * Index into every count table, so it must lie within their length or allocation throws.
     */
    public int kind;
    public int[] intValues;
    public int[][] intTable;
    public long[] longValues;
    public String[] stringValues;
    public String[][] stringTable;
    public boolean[] boolValues;
    public Actor startHandler;
    public Actor endHandler;
    /**
     * Link uids restored by the byte-array constructor, where -1 means no link. serialize takes
     * uids from the nextNode and prevNode objects, not from these fields.
     */
    public int nextNodeUid = -1;
    public int prevNodeUid = -1;
    public SceneNode prevNode;
    public SceneNode nextNode;
    /**
     * Per-kind slot counts indexed by kind. All six tables must be filled before the first record
     * is built, since allocateArrays reads each one. A count of zero or less leaves the matching
     * array null, and bytes above 127 read as negative.
     */
    public static byte[] intCounts;
    public static byte[] intArrayCounts;
    public static byte[] longCounts;
    public static byte[] stringCounts;
    public static byte[] stringArrayCounts;
    public static byte[] boolCounts;

    public DataRecord(int kind) {
        this.kind = kind;
        this.allocateArrays();
    }

    public DataRecord(int kind, Actor startHandler) {
        this(kind);
        this.startHandler = startHandler;
    }

    public DataRecord(int kind, Actor startHandler, Actor endHandler) {
        this(kind, startHandler);
        this.endHandler = endHandler;
    }

    /**
     * Keeps the node only in nextNode, so serialize writes its uid while nextNodeUid stays -1.
     */
    public DataRecord(int kind, SceneNode node) {
        this(kind);
        this.nextNode = node;
    }

    /**
     * Reads the layout serialize writes. Any read error, such as data that ends early, is
     * swallowed: fields read so far stay set and the rest keep their defaults. For an empty array
     * kind stays 0 and no arrays are allocated.
     */
    public DataRecord(byte[] data) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(data));
            this.kind = dis.readInt();
            // Allocation must follow reading kind, because the kind picks the array sizes and so
            // how many values the stream holds.
            this.allocateArrays();
            if (this.intValues != null) {
                for (int i = 0; i < this.intValues.length; i++) {
                    this.intValues[i] = dis.readInt();
                }
            }
            if (this.intTable != null) {
                for (int i = 0; i < this.intTable.length; i++) {
                    // Each row carries its own length as one unsigned byte, 0 to 255.
                    this.intTable[i] = new int[dis.readUnsignedByte()];
                    for (int j = 0; j < this.intTable[i].length; j++) {
                        this.intTable[i][j] = dis.readInt();
                    }
                }
            }
            if (this.longValues != null) {
                for (int i = 0; i < this.longValues.length; i++) {
                    this.longValues[i] = dis.readLong();
                }
            }
            if (this.stringValues != null) {
                for (int i = 0; i < this.stringValues.length; i++) {
                    this.stringValues[i] = dis.readUTF();
                }
            }
            if (this.stringTable != null) {
                for (int i = 0; i < this.stringTable.length; i++) {
                    this.stringTable[i] = new String[dis.readUnsignedByte()];
                    for (int j = 0; j < this.stringTable[i].length; j++) {
                        this.stringTable[i][j] = dis.readUTF();
                    }
                }
            }
            if (this.boolValues != null) {
                for (int i = 0; i < this.boolValues.length; i++) {
                    this.boolValues[i] = dis.readBoolean();
                }
            }
            // The uids are read as signed shorts, so the -1 written for a missing link comes back
            // as -1.
            this.nextNodeUid = dis.readShort();
            this.prevNodeUid = dis.readShort();
        } catch (Exception e) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Example: if intCounts[5] is 2 and the other tables hold 0 at index 5, a kind-5 record gets
     * intValues of length 2 and every other array stays null. That is why serialize and the byte
     * constructor null-check each array.
     */
    private void allocateArrays() {
        if (intCounts[this.kind] > 0) {
            this.intValues = new int[intCounts[this.kind]];
        }
        if (intArrayCounts[this.kind] > 0) {
            this.intTable = new int[intArrayCounts[this.kind]][];
        }
        if (longCounts[this.kind] > 0) {
            this.longValues = new long[longCounts[this.kind]];
        }
        if (stringCounts[this.kind] > 0) {
            this.stringValues = new String[stringCounts[this.kind]];
        }
        if (stringArrayCounts[this.kind] > 0) {
            this.stringTable = new String[stringArrayCounts[this.kind]][];
        }
        if (boolCounts[this.kind] > 0) {
            this.boolValues = new boolean[boolCounts[this.kind]];
        }
    }

    /**
     * Returns bytes for the byte-array constructor, or an empty array on any failure. Every row of
     * intTable and stringTable and every string slot must be non-null, or the write throws and the
     * result is empty. Rows must hold at most 255 entries, since only the low 8 bits of the length
     * are written.
     */
    public final byte[] serialize() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.kind);
            if (this.intValues != null) {
                for (int i = 0; i < this.intValues.length; i++) {
                    dos.writeInt(this.intValues[i]);
                }
            }
            if (this.intTable != null) {
                for (int i = 0; i < this.intTable.length; i++) {
                    dos.writeByte(this.intTable[i].length);
                    for (int j = 0; j < this.intTable[i].length; j++) {
                        dos.writeInt(this.intTable[i][j]);
                    }
                }
            }
            if (this.longValues != null) {
                for (int i = 0; i < this.longValues.length; i++) {
                    dos.writeLong(this.longValues[i]);
                }
            }
            if (this.stringValues != null) {
                for (int i = 0; i < this.stringValues.length; i++) {
                    dos.writeUTF(this.stringValues[i]);
                }
            }
            if (this.stringTable != null) {
                for (int i = 0; i < this.stringTable.length; i++) {
                    dos.writeByte(this.stringTable[i].length);
                    for (int j = 0; j < this.stringTable[i].length; j++) {
                        dos.writeUTF(this.stringTable[i][j]);
                    }
                }
            }
            if (this.boolValues != null) {
                for (int i = 0; i < this.boolValues.length; i++) {
                    dos.writeBoolean(this.boolValues[i]);
                }
            }
            // records that reference actors cannot be serialized
            if (this.startHandler != null) {
                // The handler check runs after the values are written, and those bytes are
                // dropped; callers get the same empty array as for an error.
                return new byte[0];
            }
            if (this.endHandler != null) {
                return new byte[0];
            }
            if (this.nextNode != null) {
                // The uid goes out as a short, so it round-trips only within the short range.
                dos.writeShort(this.nextNode.uid);
            } else {
                dos.writeShort(-1);
            }
            if (this.prevNode != null) {
                dos.writeShort(this.prevNode.uid);
            } else {
                dos.writeShort(-1);
            }
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Kind 5 must have at least two int slots; text goes in slot 0 and speaker in slot 1.
     */
    public static DataRecord createDialog(int text, int speaker) {
        DataRecord dr = new DataRecord(5);
        dr.intValues[0] = text;
        dr.intValues[1] = speaker;
        return dr;
    }

}
