// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataMap (not served): typed key/value pairs that
// travel as bytes. A getter whose key is missing or holds another type returns the type's default value.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private static final int STRING = 0, BOOLEAN = 1, INT = 2, LONG = 3, FLOAT = 4, DATA_MAP_LIST = 5;

    private final HashMap<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : 0L;
    }

    public float getFloat(String key) {
        Object value = values.get(key);
        return value instanceof Float ? (Float) value : 0f;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        Object value = values.get(key);
        return value instanceof ArrayList ? (ArrayList<DataMap>) value : null;
    }

    /**
     * The bytes use this stub's own layout (entry count, then key, type tag and value per entry),
     * not the Wearable encoding, so only this stub's fromByteArray reads them back.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("not a DataMap", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            out.writeUTF(entry.getKey());
            Object value = entry.getValue();
            if (value == null || value instanceof String) {
                out.writeByte(STRING);
                out.writeBoolean(value != null);
                if (value != null) out.writeUTF((String) value);
            } else if (value instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                out.writeByte(INT);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) value);
            } else if (value instanceof Float) {
                out.writeByte(FLOAT);
                out.writeFloat((Float) value);
            } else {
                ArrayList<DataMap> list = (ArrayList<DataMap>) value;
                out.writeByte(DATA_MAP_LIST);
                out.writeInt(list.size());
                for (DataMap map : list) map.write(out);
            }
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap map = new DataMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            switch (in.readByte()) {
                case STRING: map.values.put(key, in.readBoolean() ? in.readUTF() : null); break;
                case BOOLEAN: map.values.put(key, in.readBoolean()); break;
                case INT: map.values.put(key, in.readInt()); break;
                case LONG: map.values.put(key, in.readLong()); break;
                case FLOAT: map.values.put(key, in.readFloat()); break;
                default:
                    int size = in.readInt();
                    ArrayList<DataMap> list = new ArrayList<>(size);
                    for (int j = 0; j < size; j++) list.add(read(in));
                    map.values.put(key, list);
            }
        }
        return map;
    }
}
