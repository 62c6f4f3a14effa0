import java.util.Hashtable;
import java.util.Vector;

public final class BinaryPropertyTable {
   private Hashtable entries;
   private byte[] data;
   private int offset = 0;

   public BinaryPropertyTable(byte[] data) {
      this.data = data;
      this.entries = new Hashtable(data.length / 150);
      this.parse();
   }

   public BinaryPropertyTable(String name) {
      try {
         this.data = ResourceLoader.loadResource(name);
         this.entries = new Hashtable(this.data.length / 150);
         this.parse();
      } catch (Exception ignored) {
      }
   }

   private BinaryPropertyTable() {
   }

   private void parse() {
      this.skip(7);
      this.skip(4);
      String[] names = new String[this.readInt()];
      // 1: name indices are single bytes, 2: they are two bytes
      byte indexWidth = this.readByte();

      for(int i = 0; i < names.length; ++i) {
         names[i] = this.readString(this.readByte());
      }

      Object value = null;

      while(this.offset < this.data.length) {
         byte partCount = this.readByte();
         StringBuffer keyBuffer = new StringBuffer();
         int part;
         switch(indexWidth) {
         case 1:
            for(part = 0; part < partCount; ++part) {
               keyBuffer.append(names[this.readUnsignedByte()]);
               if(part < partCount - 1) {
                  keyBuffer.append('.');
               }
            }
            break;
         case 2:
            for(part = 0; part < partCount; ++part) {
               keyBuffer.append(names[this.readUnsignedShort()]);
               if(part < partCount - 1) {
                  keyBuffer.append('.');
               }
            }
         }

         String key = keyBuffer.toString().toLowerCase();
         int i;
         switch(this.readByte()) {
         case 1:
            value = new Integer(this.readByte());
            break;
         case 2:
            value = new Integer(this.readShort());
            break;
         case 3:
            value = new Integer(this.readInt());
            break;
         case 6:
            value = this.readString(this.readUnsignedShort());
            break;
         case 7:
            byte[] bytes = new byte[this.readUnsignedShort()];

            for(i = 0; i < bytes.length; ++i) {
               bytes[i] = this.readByte();
            }
            value = bytes;
            break;
         case 8:
            short[] shorts = new short[this.readUnsignedShort()];

            for(i = 0; i < shorts.length; ++i) {
               shorts[i] = this.readShort();
            }
            value = shorts;
            break;
         case 11:
            if(indexWidth == 1) {
               value = new String(names[this.readUnsignedByte()]);
            } else {
               value = new String(names[this.readUnsignedShort()]);
            }
            break;
         case 12:
            value = new Long(this.readLong());
            break;
         case 13:
            long[] longs = new long[this.readUnsignedShort()];

            for(i = 0; i < longs.length; ++i) {
               longs[i] = this.readLong();
            }
            value = longs;
         }

         this.entries.put(key, value);
      }

      this.data = null;
   }

   public final int getInt(String key) {
      Object value;
      if((value = this.lookup(key)) != null) {
         if(value instanceof Integer) {
            return ((Integer)value).intValue();
         }

         if(value instanceof Long) {
            return (int)((Long)value / 1048576L);
         }

         return StringTools.parseIntOrDefault(value.toString(), -911);
      } else {
         return -911;
      }
   }

   public final long getLong(String key) {
      Object value;
      if((value = this.lookup(key)) != null) {
         return value instanceof Long?((Long)value).longValue():Long.parseLong(value.toString()) * 1048576L;
      } else {
         return -911L;
      }
   }

   public final String getString(String key) {
      Object value = null;
      String text;
      if((text = (value = this.lookup(key)) == null?null:value.toString()) == null) {
         return null;
      } else {
         return text.length() > 0 && text.charAt(0) == 34 && text.indexOf("\"", 1) > 0?text.substring(1, text.indexOf("\"", 1)):text;
      }
   }

   public final short getShort(String key) {
      Object value;
      if((value = this.lookup(key)) != null) {
         if(value instanceof Integer) {
            return (short)((Integer)value).intValue();
         }

         return value instanceof Long?(short)((Long)value / 1048576L):(short)Integer.parseInt(value.toString());
      } else {
         return -911;
      }
   }

   public final int[] getIntArray(String key) {
      Object value = this.lookup(key);
      int[] result = null;
      if(value instanceof int[]) {
         return (int[])value;
      } else {
         if(value instanceof short[]) {
            short[] shorts = (short[])value;
            result = new int[shorts.length];

            for(int i = 0; i < shorts.length; ++i) {
               result[i] = shorts[i];
            }
         } else if(value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            result = new int[bytes.length];

            for(int i = 0; i < bytes.length; ++i) {
               result[i] = bytes[i];
            }
         }

         return result;
      }
   }

   public final long[] getLongArray(String key) {
      Object value;
      if((value = this.lookup(key)) != null) {
         long[] result = null;
         if(value instanceof long[]) {
            return (long[])value;
         } else if(value instanceof short[]) {
            short[] shorts = (short[])value;
            result = new long[shorts.length];

            for(int i = 0; i < shorts.length; ++i) {
               result[i] = shorts[i] * 1048576L;
            }

            return result;
         } else {
            int i;
            if(value instanceof byte[]) {
               byte[] bytes = (byte[])value;
               result = new long[bytes.length];

               for(i = 0; i < bytes.length; ++i) {
                  result[i] = bytes[i] * 1048576L;
               }

               return result;
            } else {
               if(value instanceof int[]) {
                  int[] ints = (int[])value;
                  result = new long[ints.length];

                  for(i = 0; i < ints.length; ++i) {
                     result[i] = ints[i] * 1048576L;
                  }
               }

               return result;
            }
         }
      } else {
         return null;
      }
   }

   public final short[] getShortArray(String key) {
      Object value;
      if((value = this.lookup(key)) instanceof short[]) {
         return (short[])value;
      }

      int[] ints;
      if((ints = this.getIntArray(key)) != null) {
         short[] result = new short[ints.length];

         for(int i = 0; i < ints.length; ++i) {
            result[i] = (short)ints[i];
         }

         return result;
      } else {
         return null;
      }
   }

   public final String[] getStringArray(String key) {
      String raw;
      if((raw = (String)this.lookup(key)) != null) {
         if(raw.indexOf(34) != -1) {
            // Quoted items; \" inside an item does not end it
            Vector items = new Vector();
            int inQuotes = 0;
            char previous = '\u0000';
            String current = "";

            for(int i = 0; i < raw.length(); ++i) {
               char ch;
               if((ch = raw.charAt(i)) == 34 && previous != 92) {
                  inQuotes = inQuotes == 0?1:0;
                  if(inQuotes == 0) {
                     items.addElement(StringTools.replaceAll(current, "\\\"", "\""));
                  }

                  current = "";
               } else {
                  current = current + ch;
               }

               previous = ch;
            }

            String[] result = new String[items.size()];
            items.copyInto(result);
            return result;
         } else {
            return StringTools.split(raw, ',');
         }
      } else {
         return null;
      }
   }

   private Object lookup(String key) {
      return this.entries.get(key.toLowerCase());
   }

   private short readShort() {
      return (short)(((this.data[this.offset++] & 255) << 8) + (this.data[this.offset++] & 255));
   }

   private int readUnsignedShort() {
      return ((this.data[this.offset++] & 255) << 8) + (this.data[this.offset++] & 255);
   }

   private short readUnsignedByte() {
      return (short)(this.data[this.offset++] & 255);
   }

   private byte readByte() {
      return this.data[this.offset++];
   }

   private int readInt() {
      return ((this.data[this.offset++] & 255) << 24) + ((this.data[this.offset++] & 255) << 16) + ((this.data[this.offset++] & 255) << 8) + (this.data[this.offset++] & 255);
   }

   private long readLong() {
      return ((this.data[this.offset++] & 255L) << 56) + ((this.data[this.offset++] & 255L) << 48) + ((this.data[this.offset++] & 255L) << 40) + ((this.data[this.offset++] & 255L) << 32) + ((this.data[this.offset++] & 255L) << 24) + ((this.data[this.offset++] & 255L) << 16) + ((this.data[this.offset++] & 255L) << 8) + (this.data[this.offset++] & 255L);
   }

   private void skip(int count) {
      this.offset += count;
   }

   private String readString(int length) {
      String text = new String(this.data, this.offset, length);
      this.offset += length;
      return text;
   }
}
