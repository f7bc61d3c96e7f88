/*
 * Models a tree of scene nodes, each with a type, a variant, short params, flags, an optional
 * DataRecord and an optional ordered array of children. Ids come from a static counter starting at
 * 10000 unless they are passed to SceneNode(int) or read from bytes. serialize and the byte-array
 * constructor share a recursive, length-prefixed layout in which parent and sibling links travel
 * as uids. frame acts as a cursor over the children through currentChild, nextFrame and isAtEnd,
 * and the static create methods build nodes carrying a DataRecord of a fixed kind, most of them
 * also setting flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SceneNode {
    public SceneNode nextSibling;
    public int type;
    public int[] params;
    public int uid;
    /**
     * Counter for the no-argument constructor, post-incremented so the first such node gets 10000.
     */
    public static int nextId = 10000;
    public SceneNode parent;
    /**
     * Set when the node is inserted; -1 until then.
     */
    public int indexInParent = -1;
    public int flags;
    public SceneNode[] children;
    /**
     * Uids read back by the byte constructor, where -1 means no link. serialize writes the uids of
     * nextSibling and parent instead.
     */
    public int siblingUid;
    public int parentUid;
    public DataRecord record;
    public Actor behavior;
    public int frame;
    public boolean looping;
    public int state;
    public int variant;

    public SceneNode() {
        this.siblingUid = -1;
        this.parentUid = -1;
        this.state = -1;
        this.variant = -1;
        int i = nextId;
        nextId = i + 1;
        this.uid = i;
    }

    public SceneNode(int id) {
        this.siblingUid = -1;
        this.parentUid = -1;
        this.state = -1;
        this.variant = -1;
        this.uid = id;
    }

    /**
     * Rebuilds the children array one slot longer, shifting entries from index up by one. Example:
     * children [a, b] with index 1 give [a, child, b]. index must lie between 0 and the current
     * length.
     */
    private void insertChildAt(SceneNode child, int index) {
        child.parent = this;
        if (this.children == null) {
            child.indexInParent = 0;
            this.children = new SceneNode[] {child};
            return;
        }
        SceneNode[] newArr = new SceneNode[this.children.length + 1];
        System.arraycopy(this.children, 0, newArr, 0, index);
        System.arraycopy(this.children, index, newArr, index + 1, this.children.length - index);
        newArr[index] = child;
        this.children = newArr;
        child.indexInParent = index;
    }

    public final void addChild(SceneNode child) {
        // Appending passes the current length as index, so nothing shifts.
        this.insertChildAt(child, this.children == null ? 0 : this.children.length);
    }

    /**
     * Matches by identity and removes only the first occurrence; a node that is not a child leaves
     * the array unchanged.
     */
    public final void removeChild(SceneNode child) {
        if (this.children == null || this.children.length == 0) {
            return;
        }
        
        int index = -1;
        for (int i = 0; i < this.children.length; i++) {
            if (this.children[i] == child) {
                index = i;
                break;
            }
        }
        
        if (index == -1) {
            return;
        }
        
        this.removeChildAt(index);
    }

    private void removeChildAt(int index) {
        if (this.children == null || this.children.length == 0) {
            return;
        }
        
        SceneNode[] oldArr = this.children;
        // Removing the last child leaves an empty array rather than null, so childCount gives 0
        // and currentChild gives null.
        this.children = new SceneNode[oldArr.length - 1];
        System.arraycopy(oldArr, 0, this.children, 0, index);
        System.arraycopy(oldArr, index + 1, this.children, index, oldArr.length - index - 1);
    }

    public final int childCount() {
        return this.children == null ? 0 : this.children.length;
    }

    public final SceneNode currentChild() {
        // Gives null once frame has moved past the last child, or when there are no children.
        return this.children != null && this.frame < this.children.length ? this.children[this.frame] : null;
    }

    public final void nextFrame() {
        ++this.frame;
    }

    public final boolean isAtEnd() {
        // children must be non-null here; a frame equal to or beyond the length counts as the end.
        return this.frame > this.children.length - 1;
    }

    /**
     * Reads the layout serialize writes, rebuilding children recursively and pointing each one at
     * this node as parent. Any read error is swallowed, so fields read so far stay set and the
     * rest keep their defaults.
     */
    public SceneNode(byte[] data) {
        this.siblingUid = -1;
        this.parentUid = -1;
        this.state = -1;
        this.variant = -1;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new ByteArrayInputStream(data));
            // uid, params and the link uids travel as signed shorts, and type, variant, flags,
            // state and frame as signed bytes, so values outside those ranges do not survive a
            // round trip.
            this.uid = dis.readShort();
            this.type = dis.readByte();
            this.variant = dis.readByte();
            // A count of zero or less leaves params null.
            int len = dis.readByte();
            if (len > 0) {
                this.params = new int[len];
                for (int i = 0; i < this.params.length; i++) {
                    this.params[i] = dis.readShort();
                }
            }
            this.flags = dis.readByte();
            this.siblingUid = dis.readShort();
            this.parentUid = dis.readShort();
            boolean hasDr = dis.readBoolean();
            if (hasDr) {
                int drLen = dis.readShort();
                byte[] drData = new byte[drLen];
                dis.readFully(drData);
                this.record = new DataRecord(drData);
            }
            // Each child is read as its own length-prefixed block and decoded by this constructor.
            int childCount = dis.readShort();
            if (childCount > 0) {
                this.children = new SceneNode[childCount];
                for (int i = 0; i < this.children.length; i++) {
                    int nodeLen = dis.readShort();
                    byte[] nodeData = new byte[nodeLen];
                    dis.readFully(nodeData);
                    this.children[i] = new SceneNode(nodeData);
                    this.children[i].parent = this;
                }
            }
            this.looping = dis.readBoolean();
            this.state = dis.readByte();
            this.frame = dis.readByte();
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
     * Returns bytes for the byte constructor, or an empty array on any failure.
     */
    public final byte[] serialize() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(this.uid);
            dos.writeByte(this.type);
            dos.writeByte(this.variant);
            if (this.params != null) {
                dos.writeByte(this.params.length);
                for (int i = 0; i < this.params.length; i++) {
                    dos.writeShort(this.params[i]);
                }
            } else {
                dos.writeByte(0);
            }
            dos.writeByte(this.flags);
            if (this.nextSibling != null) {
                dos.writeShort(this.nextSibling.uid);
            } else {
                dos.writeShort(-1);
            }
            if (this.parent != null) {
                dos.writeShort(this.parent.uid);
            } else {
                dos.writeShort(-1);
            }
            if (this.record != null) {
                dos.writeBoolean(true);
                // The record's bytes are embedded behind a short length. An empty result is stored
                // as length 0 and reads back as a kind-0 record with no arrays.
                byte[] drData = this.record.serialize();
                dos.writeShort(drData.length);
                dos.write(drData);
            } else {
                dos.writeBoolean(false);
            }
            if (this.children != null) {
                dos.writeShort(this.children.length);
                for (int i = 0; i < this.children.length; i++) {
                    // a child with an id below 10000 makes the whole node unserializable
                    if (this.children[i].uid < 10000) {
                        // A parent that embeds this empty result writes length 0, which reads back
                        // as a node with uid 0 and default fields.
                        return new byte[0];
                    }
                    byte[] nodeData = this.children[i].serialize();
                    dos.writeShort(nodeData.length);
                    dos.write(nodeData);
                }
            } else {
                dos.writeShort(0);
            }
            dos.writeBoolean(this.looping);
            dos.writeByte(this.state);
            dos.writeByte(this.frame);
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            return data;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public static SceneNode createFadeNode(int direction, boolean instant) {
        SceneNode node = new SceneNode();
        // Kind 17 needs at least one int and one boolean slot, or the writes below throw.
        DataRecord dr = new DataRecord(17);
        dr.intValues[0] = direction;
        dr.boolValues[0] = instant;
        node.record = dr;
        node.flags = 18;
        return node;
    }

    public static SceneNode createCameraNode(int target, boolean instant) {
        SceneNode node = new SceneNode();
        // Kind 12 needs at least six int and two boolean slots. Without instant, int slot 5 gets
        // 5120 and boolean slot 1 stays false.
        DataRecord dr = new DataRecord(12);
        dr.intValues[0] = 3;
        dr.intValues[4] = target;
        if (instant) {
            dr.boolValues[1] = instant;
        } else {
            dr.intValues[5] = 5120;
        }
        node.record = dr;
        node.flags = 13;
        return node;
    }

    public static SceneNode createLockNode(int mode) {
        SceneNode node = new SceneNode();
        // Kind 22 needs one int slot.
        DataRecord dr = new DataRecord(22);
        dr.intValues[0] = mode;
        node.record = dr;
        node.flags = 0;
        return node;
    }

    public static SceneNode createLevelNode(int level, int entry) {
        SceneNode node = new SceneNode();
        // Kind 24 needs two int slots.
        DataRecord dr = new DataRecord(24);
        dr.intValues[0] = level;
        dr.intValues[1] = entry;
        node.record = dr;
        node.flags = 25;
        return node;
    }

    public static SceneNode createWalkNode(int slot, int level, int x, int y, int speed, boolean instant, boolean isElite) {
        SceneNode node = new SceneNode();
        // Kind 14 needs at least eight int and two boolean slots. speed always goes to slot 5, and
        // also to slot 6 when isElite is set; otherwise slot 6 stays 0.
        DataRecord dr = new DataRecord(14);
        dr.intValues[0] = 1;
        dr.intValues[3] = level;
        dr.intValues[7] = slot;
        dr.boolValues[1] = instant;
        if (isElite) {
            dr.intValues[6] = speed;
        }
        dr.intValues[1] = x;
        dr.intValues[2] = y;
        dr.intValues[5] = speed;
        node.record = dr;
        node.flags = 15;
        return node;
    }

    public static SceneNode createDialogNode(int text, int speaker) {
        SceneNode node = new SceneNode();
        // createDialog puts text and speaker into int slots 0 and 1.
        node.record = DataRecord.createDialog(text, speaker);
        node.flags = 10;
        return node;
    }

    public static SceneNode createWakeNode(int param, int subtype) {
        SceneNode node = new SceneNode();
        // Kind 27 needs two int slots, and flags keeps its default 0.
        DataRecord dr = new DataRecord(27);
        dr.intValues[1] = param;
        dr.intValues[0] = subtype;
        node.record = dr;
        return node;
    }
}
