/*
 * Loads one text record from resource "/uc" plus index plus ".bin", for example "/uc3.bin" for
 * index 3, as a single UTF string. The string is split at every '|' and the first five fields are
 * returned by position; getLevel parses the fifth field as an integer. If reading fails, the
 * exception is printed and fields stays null.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResourceFields {
  private String text;
  private int index;
  private String[] fields;

  public ResourceFields(int index) {
    this.index = index;
    DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/uc").append(this.index).append(".bin").toString()));
    System.out.println(new StringBuffer("point=").append(this.index).toString());

    try {
      text = dataInputStream.readUTF();
      fields = splitFields(text);
    } catch (IOException iOException) {
      IOException iOException2 = iOException;
      iOException.printStackTrace();
    } finally {
      try {
        dataInputStream.close();
      } catch (IOException e) {
      }
    }
  }

  // Splits the text at every '|' into separate fields.
  private static String[] splitFields(String source) {
    Object obj = null;
    Vector vector = new Vector();
    StringBuffer stringBuffer = new StringBuffer();
    String string = source;
    // Consecutive or trailing '|' characters produce empty fields. Example: "a|b||c" gives {"a",
    // "b", "", "c"}, and an empty string gives one empty field.
    for (int i2 = 0; i2 < string.length(); i2++) {
      if (source.charAt(i2) == '|') {
        vector.addElement(stringBuffer.toString());
        stringBuffer.delete(0, stringBuffer.toString().length());
        if (source.charAt(i2) != '|') {
          stringBuffer.append(source.charAt(i2));
        }
      } else {
        stringBuffer.append(source.charAt(i2));
      }
    }
    vector.addElement(stringBuffer.toString());
    String[] stringArray = new String[vector.size()];
    vector.copyInto(stringArray);
    return stringArray;
  }

  public final String getName() {
    String string;
    return string = fields[0];
  }

  public final String getValue() {
    String string;
    return string = fields[1];
  }

  public final String getKind() {
    String string;
    return string = fields[2];
  }

  public final String getLabel() {
    String string;
    return string = fields[3];
  }

  public final int getLevel() {
    int i;
    // Integer.parseInt throws NumberFormatException if the fifth field is not a plain integer.
    return i = Integer.parseInt(fields[4]);
  }
}
