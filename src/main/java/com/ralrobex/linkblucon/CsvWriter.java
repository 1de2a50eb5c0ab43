/*
 * Builds CSV text one field at a time over a PrintWriter. Each write call appends a column,
 * quoting or escaping it according to the Settings instance, and endRecord ends the row with
 * either the platform line separator or a custom delimiter. The atRecordStart flag is state shared
 * between these calls: it decides whether a delimiter goes before the next field and whether the
 * first-column rules apply, and endRecord resets it. PrintWriter records write errors instead of
 * throwing them, so close reports them once at the end. After close, every write or endRecord
 * throws IOException.
 */
package com.ralrobex.linkblucon;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class CsvWriter {

   /**
    * Path used by ensureOpen to open a file when no writer is ready yet; the shown constructor
    * never sets it, so it stays null there.
    */
   private String fileName = null;

   private PrintWriter writer = null;

   /**
    * True once writer may be used; close and release only touch writer while this is set, so they
    * never dereference a null writer.
    */
   private boolean writerReady = false;

   /**
    * Set by release and close, and checked by checkNotClosed before every write and endRecord; it
    * also makes a second close do nothing.
    */
   private boolean closed = false;
   
   /**
    * True until the first field of a record is written; it controls the delimiter prefix and the
    * comment-character and empty-first-column rules in writeField.
    */
   private boolean atRecordStart = true;

   private Charset charset = null;


   /*
   * Creates a CsvWriter instance using the delimiter specified.
   * @param outputStream The stream to write the data to.
   * @param delimiter The character to use as a column delimiter in the data stream.
   */
   public CsvWriter(Writer outputStream,char delimiter)
   {
      // A null Writer is rejected here, so writer is never null while the instance is open.
      if(outputStream == null)
      {
         throw new IllegalArgumentException("Parameter outputStream can not be null.");
      }

      writer = new PrintWriter(outputStream);
      // This constructor sets only the delimiter; every other setting keeps its default from
      // Settings.
      settings.delimiter = delimiter;
      writerReady = true;
   }
   
   /*
   * Writes another column of data to this record.
   * @param content The data for the new column.
   * @param preserveSpaces Should preceding and trailing spaces in content be preserved.
   * @throws IOException Thrown if this object has already been closed or there
   * is a problem writing to the destination stream.
   */
   private void writeField(String content, boolean preserveSpaces) throws IOException {
      // Checking closed first makes a closed writer fail with IOException before anything is
      // written, even the delimiter.
      checkNotClosed();
      ensureOpen();

      if(null == content)
      {
         // Null is written as an empty column instead of failing.
         content = "";
      }

      if(!atRecordStart)
      {
         // The delimiter goes before every field except the first of a record, so a record of
         // three fields gets exactly two delimiters.
         writer.write(settings.delimiter);
      }

      boolean textQualify = settings.alwaysQuote;

      if(!preserveSpaces && content.length() > 0)
      {
         // write always passes false, so leading and trailing whitespace is removed, e.g. " 5.4 "
         // becomes "5.4".
         content = content.trim();
      }

      // A field is quoted when writing it bare would change how it is read back. That is the case
      // when it contains the quote or the delimiter, a line break (or the custom record
      // delimiter), starts a record with the comment character and would look like a comment, or
      // is an empty first column, which on its own would print as a blank line.
      if(!textQualify && settings.useQuoteChar
      && (content.indexOf(settings.quoteChar) > -1
      || (content.indexOf(settings.delimiter) > -1)
      || (!useCustomRecordDelimiter && (content.indexOf('\n') > -1 || content.indexOf('\r') > -1))
      || (useCustomRecordDelimiter && content.indexOf(settings.recordDelimiter) > -1)
      || (atRecordStart && (content.length() > 0 && content.charAt(0) == settings.commentChar))
      || (atRecordStart && content.length() == 0)))
      {
         textQualify = true;
      }

      // If there is a space at the beginning of the string, enclose it with
      // quotes to preserve the white space. If there is a space at the end
      // of the string, enclose it with quotes to preserve the white space.
      // Only add the surrounding quotes if the quote character is in use.
      if(settings.useQuoteChar && !textQualify && content.length()>0 && preserveSpaces)
      {
         char firstLetter = content.charAt(0);

         if(firstLetter == ' ' || firstLetter == '\t')
         {
            textQualify = true;
         }

         if(!textQualify && content.length() > 1)
         {
            char lastLetter = content.charAt(content.length()-1);

            if(lastLetter == ' ' || lastLetter == '\t')
            {
               textQualify = true;
            }
         }
      }

      // Example with the defaults: a"b contains the quote, so it is enclosed and its quote
      // doubled, giving "a""b".
      if(textQualify)
      {
         writer.write(settings.quoteChar);

         // escape mode 2: backslash escaping
         if(settings.escapeMode == 2)
         {
            // Backslashes are doubled before quotes are escaped; in the other order, the backslash
            // added in front of each quote would itself be doubled.
            content = replaceSequence(content,"\\","\\\\");
            content = replaceSequence(content,""+settings.quoteChar,"\\" + settings.quoteChar);
         }
         else
         {
            //double up the text qualifiers
            content = replaceSequence(content,""+settings.quoteChar,""+settings.quoteChar + settings.quoteChar);
         }
      }
      else
      {
         // Bare fields carry special characters only in backslash mode, where every delimiter and
         // line break gets a backslash, e.g. a,b becomes a\,b.
         if(settings.escapeMode == 2)
         {
            content = replaceSequence(content,"\\","\\\\");
            content = replaceSequence(content,""+settings.delimiter,"\\" + settings.delimiter);

            if(useCustomRecordDelimiter)
            {
               content = replaceSequence(content,""+settings.recordDelimiter,"\\" + settings.recordDelimiter);
            }
            else
            {
               content = replaceSequence(content,"\r","\\\r");
               content = replaceSequence(content,"\n","\\\n");
            }

            // A leading comment character gets a backslash so the first column is not read as a
            // comment line: #x becomes \#x.
            if(atRecordStart && content.length() > 0 && content.charAt(0) == settings.commentChar)
            {
               if(content.length() > 1)
               {
                  content = "\\" + settings.commentChar + content.substring(1);
               }
               else
               {
                  content = "\\" + settings.commentChar;
               }
            }

         }
      }

      writer.write(content);

      if(textQualify)
      {
         writer.write(settings.quoteChar);
      }

      // Cleared after any field, so each later write adds a delimiter until endRecord sets it
      // again.
      atRecordStart = false;
   }

   /**
   * Writes another column of data to this record.
   * <p>
   * Every call to this method writes a new column in the record. The column
   * data is enclosed in the quote character when required.
   * <p>
   * Call {@link #endRecord() endRecord()} once all columns of a record have
   * been written, and {@link #close() close()} when all data is written.
   *
   * @param content The data for the current column.
   *
   * @throws IOException Thrown if this object has already been closed or there
   * is a problem writing to the destination stream.
   */
   public void write(String content) throws IOException
   {
      writeField(content,false);
   }


   /**
   * Closes and releases all related resources.
   * <p>
   * Calling this method will close the stream object used by this instance of the 
   * CSVWriter class.  Further attempts to write to this instance after closing
   * will result in an IOException.  It will also ensure all buffered data is
   * actually written to the underlying stream before it is closed.
   *
   * @throws IOException Thrown if writing to the destination stream failed at any
   * point, since the PrintWriter keeps such failures to its error flag.
   */
   public void close() throws IOException
   {
      if(!closed)
      {
         // checkError flushes the PrintWriter and returns its error flag; it must be read before
         // release, which sets writer to null.
         boolean failed = writerReady && writer.checkError();
         release(true);
         closed = true;
         // The stream is closed and the instance marked closed even when the error is reported, so
         // a later close returns quietly.
         if(failed)
         {
            throw new IOException("Writing to the destination stream failed.");
         }
      }
   }

   /**
    * Closes the writer at most once and marks the instance closed. close passes true to also drop
    * the charset, while finalize passes false. Exceptions from closing are swallowed, so release
    * never throws.
    */
   private void release(boolean close)
   {
      if(!closed)
      {
         if(close)
         {
            charset = null;
         }

         try
         {
            if(writerReady)
            {
               writer.close();
            }
         }
         catch(Exception e)
         {
            //just eat the exception
         }

         writer = null;
         closed = true;
      }
   }
   
   /**
   * Writes out the current record and ends the line.
   * @throws IOException Thrown if this object has already been closed or there
   * is a problem writing to the destination stream.
   */
   public void endRecord() throws IOException {
      checkNotClosed();
      ensureOpen();
      // Without a custom delimiter, println writes the platform line separator; for the same
      // reason writeField checks fields for \r and \n in that case.
      if(useCustomRecordDelimiter)
      {
         writer.write(settings.recordDelimiter);
      }
      else
      {
         writer.println();
      }

      // The next field starts a new record, so it gets no delimiter and the first-column rules
      // apply again.
      atRecordStart = true;
   }

/**
* Throws IOException if this object is already closed.
*/
   private void checkNotClosed() throws IOException {
      if(closed)
      {
         throw new IOException("This instance of the CsvWriter class has already been closed.");
      }
   }

/**
* Ensures this object is ready to receive and process data.
*/
   private void ensureOpen() throws FileNotFoundException {
      // The constructor already sets writerReady, so for instances built from a Writer this
      // returns at once; a file is opened only when no writer is ready and fileName is set.
      if(!writerReady)
      {
         if(fileName !=null)
         {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),charset));
         }

         writerReady = true;
      }
   }
   
   /**
   * Releases the stream in the event the object is garbage
   * collected.
   */
   @Override
   protected void finalize()
   {
      release(false);
   }



   /**
    * Replaces every non-overlapping match of find, scanning left to right from just past each
    * match, so replacing " with "" in a"b" gives a""b"". When find does not occur, the source
    * string is returned without building a buffer. find must be non-empty; every caller passes at
    * least one character.
    */
   private static String replaceSequence(String source, String find, String replace)
   {
      int len=find.length();
      StringBuffer buffer = null;
      int start = source.indexOf(find);
      if (start > -1)
      {
         //found a character that needs replacing.
         buffer = new StringBuffer();
         int oldstart = 0;
         while(start != -1)
         {
            //copy the beginning of the string and the replacement string.
            buffer.append(source.substring(oldstart,start));
            buffer.append(replace);

            oldstart = start + len;
            start = source.indexOf(find,oldstart);
         }
         buffer.append(source.substring(oldstart));
         source = buffer.toString();
      }

      return source;
   }

   /**
    * Read by writeField and endRecord to choose between settings.recordDelimiter and line breaks;
    * it is false here, so line breaks are used.
    */
   private boolean useCustomRecordDelimiter = false;
   private Settings settings = new Settings();

   /**
    * Formatting options for one writer; the class is non-static, and each CsvWriter gets its own
    * copy through the settings field.
    */
   private class Settings {
      /**
       * The character used to enclose qualified text.
       * The default text qualifier is <i>"</i>.
       */
      public char quoteChar = '"';

      /**
       * Whether text may be enclosed in the quote character at all.
       * The default is true.
       */
      public boolean useQuoteChar = true;

      /**
       * The character to use as a column delimiter in the data.
       * The default delimiter is a <i>,</i> character.
       */
      public char delimiter = ',';

      /**
       * The character used to terminate records when a custom record
       * delimiter is in use.
       */
      public char recordDelimiter = '\0';

      /**
       * The comment character. If the first column of a record starts with it,
       * the column is escaped.
       * The default value for this property is the # character.
       */
      public char commentChar = '#';

      /**
       * How special characters are escaped; 2 selects backslash escaping,
       * any other value doubles the quote character.
       * The default for this property is 1.
       */
      public int escapeMode = 1;

      /**
       * Whether columns should always be enclosed in the quote character.
       * The default for this property is false.
       */
      public boolean alwaysQuote = false;

      public Settings() {}
   }
}
