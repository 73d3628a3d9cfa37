// Stand-in for Querz NBT's NBTUtil: writes and reads a gzipped NBT file whose root is a compound of
// string tags (tag ids 10 and 8, ended by 0), as the Minecraft NBT format lays them out.
package net.querz.nbt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.querz.nbt.tag.CompoundTag;

public class NBTUtil {
    private static final int END = 0;
    private static final int STRING = 8;
    private static final int COMPOUND = 10;

    public static void write(CompoundTag tag, String file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            for (Map.Entry<String, String> entry : tag.getStrings().entrySet()) {
                out.writeByte(STRING);
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
            out.writeByte(END);
        }
    }

    public static NamedTag read(String file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            if (in.readByte() != COMPOUND) {
                throw new IOException("Root of " + file + " is not a compound tag");
            }
            // The root's name is read and dropped.
            in.readUTF();
            CompoundTag tag = new CompoundTag();
            // Any tag but a string tag fails here, while Querz NBT reads every NBT tag type,
            // nested compounds and lists included.
            for (int type = in.readByte(); type != END; type = in.readByte()) {
                if (type != STRING) {
                    throw new IOException("Unsupported tag type " + type + " in " + file);
                }
                tag.putString(in.readUTF(), in.readUTF());
            }
            return new NamedTag(tag);
        }
    }
}
