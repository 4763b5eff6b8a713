package d.b.d.z.b;

import d.b.d.d_2;
import d.b.d.h;
import d.b.d.x.n.e_2;

import java.util.Map;

/**
 * Decoder that corrects and decodes a codeword grid read from a bit matrix, using the Reed-Solomon
 * decoder built over the field given by the constant.
 */
public final class c_2 {

  private final d.b.d.x.n.c_2 a;

  public c_2() {
    a = new d.b.d.x.n.c_2(d.b.d.x.n.a_2.o);
  }

  /**
   * <p>Reads the codewords from the given bit matrix, corrects errors and decodes them.</p>
   *
   * @param image The bit matrix to decode
   * @return The decoded result
   * @throws d_2 if the errors cannot be corrected
   * @throws h if the mode is not supported
   */
  public d.b.d.x.e_2 a(d.b.d.x.b_2 image, Map<d.b.d.e_2,?> hints) throws d_2, h {

    a_2 parser = new a_2(image);
    byte[] codewords = parser.a();

    // The first 20 codewords (10 data, 10 ec) are always corrected as one block, since the mode
    // nibble in codeword 0 is needed to choose the layout of the rest.
    a(codewords, 0, 10, 10, 0);
    int mode = codewords[0] & 0x0F;
    byte[] datawords;
    switch (mode) {
      case 2:
      case 3:
      case 4:
        // The remaining data and ec words are interleaved, so they are corrected as two halves:
        // even positions, then odd positions, 42 and 20 words each here.
        a(codewords, 20, 84, 40, 1);
        a(codewords, 20, 84, 40, 2);
        datawords = new byte[94];
        break;
      case 5:
        a(codewords, 20, 68, 56, 1);
        a(codewords, 20, 68, 56, 2);
        // Total datawords = 10 primary + 68 secondary = 78.
        datawords = new byte[78];
        break;
      default:
        throw h.a();
    }

    // The ec codewords are dropped: datawords keep the first 10 and then the secondary data
    // starting at codeword 20.
    System.arraycopy(codewords, 0, datawords, 0, 10);
    System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);

    return b_2.a(datawords, mode);
  }

  /**
   * Corrects codewordBytes in place over [start, start + dataCodewords + ecCodewords). Mode 0
   * takes every word; mode 1 takes even offsets and mode 2 odd offsets, each half sized by divisor
   * 2.
   */
  private void a(byte[] codewordBytes,
                 int start,
                 int dataCodewords,
                 int ecCodewords,
                 int mode) throws d_2 {
    int codewords = dataCodewords + ecCodewords;

    // in EEC mode check only even codewords
    // in OEC mode check only odd codewords
    int divisor = mode == 0 ? 1 : 2;

    // First read into an array of ints
    int[] codewordsInts = new int[codewords / divisor];
    for (int i = 0; i < codewords; i++) {
      if ((mode == 0) || (i % 2 == (mode - 1))) {
        codewordsInts[i / divisor] = codewordBytes[i + start] & 0xFF;
      }
    }
    try {
      // A decode failure here means the errors exceed what the ec words can fix, and it is
      // reported as d_2.
      a.a(codewordsInts, ecCodewords / divisor);
    } catch (e_2 ignored) {
      throw d_2.a();
    }
    // Copy back into array of bytes -- only need to worry about the bytes that were data
    // We don't care about errors in the error-correction codewords
    for (int i = 0; i < dataCodewords; i++) {
      if ((mode == 0) || (i % 2 == (mode - 1))) {
        codewordBytes[i + start] = (byte) codewordsInts[i / divisor];
      }
    }
  }

}
