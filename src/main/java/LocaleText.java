/*
 * Loads 71 interface strings for the device locale from a resource, falls back to "de", and
 * appends a site and version line to entry 0. Entry 71 is a scratch slot that setDisplayText and
 * fitText fill for drawing. wrapText gets text ready for multi-line drawing by turning chosen
 * spaces into '|' breaks.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;

public class LocaleText {
   public static String[] texts;

   public LocaleText() {
      String locale;
      // Both a missing locale property and a missing resource fall back to "de".
      if ((locale = System.getProperty("microedition.locale")) == null) {
         locale = "de";
      }
      if (!loadLocale(locale)) {
         loadLocale("de");
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append(texts[0]).append("www.gamestudio.example||v");
      texts[0] = buffer.append(MHJR.commonObj.getAppProperty("MIDlet-Version")).append("|").toString();
   }

   private boolean loadLocale(String locale) {
      // 72 slots hold the 71 lines read here plus scratch entry 71, which starts as null.
      texts = new String[72];

      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream("/MHJR/res/" + locale);
         if (stream == null) {
            return false;
         }

         for(int i = 0; i < 71; ++i) {
            texts[i] = this.readLine(stream);
         }

         stream.close();
         System.gc();
         return true;
      } catch (Exception ex) {
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception closeEx) {
            }
         }

         return false;
      }
   }

   // Reads up to a CR and skips the character that follows it.
   private String readLine(InputStream stream) throws Exception {
      String line = "";

      int read;
      do {
         if ((read = stream.read()) != '\r') {
            line += (char)read;
         }
      } while(read != '\r');

      stream.skip(1L);
      return line;
   }

   // Marks line breaks with '|' so that lines fit maxWidth; a leading '|' marks text already wrapped.
   public static String wrapText(String text, Font font, int maxWidth) {
      if (text.charAt(0) == '|') {
         return text;
      }

      StringBuffer buffer = new StringBuffer(text);
      // The end of the text is broken at its last space, so a text that ends in neither a space
      // nor '|' gets a space there, and its last line keeps its last word.
      if (" |".indexOf(text.charAt(text.length() - 1)) < 0) {
         buffer.append(' ');
      }
      // breakPos holds the last space seen on the current line. When the width reaches maxWidth or
      // the text ends, that space becomes '|' and the next line starts just after it. A '|'
      // already in the text ends the line if the text before it fits.
      int breakPos = 0;
      int pos = 0;

      for(int lineStart = 0; lineStart < buffer.length(); lineStart = breakPos) {
         while(true) {
            if (pos < buffer.length() && buffer.charAt(pos) != ' ') {
               if (buffer.charAt(pos) == '|' && font.substringWidth(buffer.toString(), lineStart, pos - lineStart) < maxWidth) {
                  breakPos = pos;
                  break;
               }
            } else {
               if (font.substringWidth(buffer.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= buffer.length()) {
                  buffer.setCharAt(breakPos, '|');
                  break;
               }
               breakPos = pos;
            }

            ++pos;
         }

         ++breakPos;
         pos = breakPos;
      }

      // The leading '|' marks the result as wrapped, so calling wrapText again returns it
      // unchanged.
      buffer.insert(0, '|');
      return buffer.toString();
   }

   public static void setDisplayText(String text) {
      texts[71] = text;
   }

   public static void fitText(int index, int maxWidth, Font font) {
      if (font.stringWidth(texts[index]) < maxWidth) {
         texts[71] = texts[index];
      } else {
         int length;
         // Removes one character at a time until the prefix fits or only 3 characters remain, then
         // appends "...".
         for(length = texts[index].length(); length > 3 && font.substringWidth(texts[index], 0, length) >= maxWidth; --length) {
         }

         texts[71] = texts[index].substring(0, length) + "...";
      }
   }
}
