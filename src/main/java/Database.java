/*
 * Serves strings from a bundled resource laid out as a header of table and record counts plus a
 * grid giving each record's string number per table, followed by each table's length-prefixed
 * strings. The constructor scans the resource once to compute byte offsets. search and getValue
 * then seek through one shared stream, and position tracks that stream's place from the end of the
 * header.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Database
{
   public short columns;
   public short rows;
   /**
    * -1 means the record has no string in that table.
    */
   private short[][] index;
   private int[] tableStarts;
   /**
    * Offset of record r's string past table t's 4-byte header, or -1 when it has none.
    */
   private short[][] offsets;
   private DataInputStream is;
   private String fileName;
   private int position, headerSize = 0;
   
   public Database(String FileName)
   {      
      fileName = FileName;
      
      try
      {
         is = new DataInputStream(Class.class.getResourceAsStream(FileName));
         
         rows = is.readShort();
         columns = is.readShort();
         index = new short[rows][columns];
         tableStarts = new int[rows];
         offsets = new short[rows][columns];
         
         short i;
         int j;
         for (i = 0; i < rows; i++)
            for (j = 0; j < columns; j++)
            {
               index[i][j] = is.readShort();
            }
         
         // Four count bytes plus two per index entry: 3 tables by 10 records gives 64.
         headerSize = (rows * columns << 1) + 4;
         mark();
         
         int offset = 0, stringCount;
         
         for (i = 0; i < rows; i++)
         {
            tableStarts[i] = offset;
            is.readShort();
            stringCount = is.readShort() & 0xFFFF;
            
            offset += 4;
            short[] stringOffsets = new short[stringCount];
            
            for (j = 0; j < stringCount; j++)
            {
               // Strings of lengths 3 and 5 get offsets 0 and 4, as each string also has a length
               // byte.
               stringOffsets[j] = (short) (offset - tableStarts[i] - 4);
               int s = is.read() & 0x00FF;
               is.skip(s);
               offset += s + 1;
            }
            short k;
            for (j = 0; j < columns; j++)
            {
               k = index[i][j];
               if (k != -1) k = stringOffsets[k & 0xFFFF];
               offsets[i][j] = k;
            }
         }
         // The stream now sits past the last table, so this forces the first seek to rewind.
         position = Integer.MAX_VALUE;             
      }
      catch (IOException ioe) { }
   }
   
   /**
    * Matches are the string numbers of searchTable whose uppercased text contains the uppercased
    * query, or all of them for "*". Records are then walked in order, and each matching one yields
    * its record number (sourceTable -1), the matched string (same table) or its value in
    * sourceTable.
    */
   public final Vector search(int sourceTable, int searchTable, String text)
   {
      Hashtable matches = new Hashtable();
      boolean all = (text.compareTo("*") == 0);
      text = toUpper(text);
      // Leaves the stream at the first string for the sequential reads below; the -1 returned on a
      // read error makes the loop read nothing.
      int stringCount = countOf(searchTable);
      
      for (short i = 0; i < stringCount; i++)
      {
         String column;         
         column = readString();
         if (all || column != null && toUpper(column).indexOf(text) != -1)
            matches.put(new Short(i), column);
      }
      Vector results = new Vector();
      for (short i = 0; i < columns; i++)
         if (matches.containsKey(new Short(index[searchTable][i])))
         {
            if (sourceTable == -1) results.addElement(new Short(i));
            else
               if (sourceTable == searchTable)
                  results.addElement(matches.get(new Short(index[searchTable][i])));
               else
                  results.addElement(getValue(sourceTable, i));
         }
      return results;
   }
   
   public final String getValue(int table, int record)
   {
      String value = null;
      short k = offsets[table][record];
      if (k != -1)
      {
         // A table starting at 100 with k = 10 seeks to 114, just past its 4-byte header.
         seek(tableStarts[table] + (k & 0xFFFF) + 4);
         value = readString();
      }
      return value;
   }
   
   private void seek (int offset)
   {
      // Skipping only goes forward, so an earlier target first returns to the first data byte.
      if (offset < position)
      {
         // rewind: reset to the mark, or reopen the resource and skip the header
         try
         {
            if (! is.markSupported())
               throw new IOException();
            else
               is.reset();
         }
         catch (IOException e)
         {
            try {is.close();} catch (IOException i) { }
            try
            {
               is = new DataInputStream(Class.class.getResourceAsStream(fileName));
               is.skip(headerSize);
            }
            catch (Exception f) { }
         }
         position = 0;
      }
      try { is.skip(offset - position); }
      catch (Exception e) { }
      position = offset;
   }
   
   private void mark()
   {
      if (is.markSupported())
      {
         // The largest read limit keeps the mark valid however far later reads go.
         is.mark(Integer.MAX_VALUE);
      }
   }
   
   private int countOf (int tableNumber)
   {
      int result = -1;
      short count;
      try
      {
         seek(tableStarts[tableNumber]);
         is.readShort();
         count = is.readShort();
         // seek has not counted the two shorts just read.
         position += 4;
         result = count & 0xFFFF;
      }
      catch (IOException e) { }
      return result;
   }
   
   private String readString()
   {
      String value = null;
      try
      {
         byte[] p = new byte[is.readUnsignedByte()];
         char[] output = new char[p.length];
         position += p.length + 1;
         is.read(p);
         // map Windows-1251 Cyrillic bytes to Unicode
         for (int i = 0; i < p.length; i++)
         {
            output[i] = (char) (p[i] & 0xFF);
            // Byte 192 becomes 1040, U+0410.
            if (output[i] >= 192) output[i] = (char) (output[i] + 848);
            else
            {
               if (output[i] == 168) output[i] = 1025;
               else
                  if (output[i] == 184) output[i] = 1105;
            }
         }
         value = new String(output);
      }
      catch (IOException e) { }
      return value;
   }
   
   private static String toUpper(String source)
   {
      char[] out = new char[source.length()];
      source.getChars(0, source.length(), out, 0);
      // Cyrillic lowercase (а-я, and ё among U+0450-U+045F) folds onto its uppercase, which stays
      // as it is; any other char has bit 5 cleared, which folds Latin lowercase to uppercase.
      for (int i = 0; i < out.length; i++)
         if (out[i] >= 0x450 && out[i] <= 0x45F) out[i] -= 0x50;
         else if (out[i] >= 0x430 && out[i] <= 0x44F) out[i] -= 0x20;
         else if (out[i] < 0x400 || out[i] > 0x42F) out[i] &= 0xFFDF;
      return new String(out);
   }
}
