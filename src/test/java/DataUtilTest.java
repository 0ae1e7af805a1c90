import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

public class DataUtilTest {
    @Test
    public void convertsNativeBuffers() throws Exception {
        assertEquals("A\u0000B", DataUtil.convertFromBytes(new byte[] {0, 0, 'A', 0, 'B', 0}));
        assertEquals("", DataUtil.convertFromBytes(new byte[] {0, 0}));
        assertEquals("CD", DataUtil.convertFromBytes(new byte[] {'A', 'B', 'C', 'D', 0}, 3));
    }

    @Test
    public void fitsValuesToAColumn() {
        assertEquals("abcd", DataUtil.setPrecision("  abcdef ", 4));
        assertEquals("ab", DataUtil.setPrecision(" ab ", 4));
        assertEquals("0.12", DataUtil.setScale(0.125, 2));
        assertEquals("1.5", DataUtil.setScale(1.5, 0));
    }

    @Test
    public void swapsTheDecimalChar() {
        assertEquals("1,234,5", DataUtil.replaceDecimal("1,234.5", ".", ","));
        assertEquals("1.5", DataUtil.replaceDecimal("1.5", ".", ""));
        assertEquals("1.5", DataUtil.replaceDecimal("1.5", null, ","));
    }

    @Test
    public void formatsDates() {
        assertEquals("2026-12-17", DataUtil.getJDBCDateRepresentation("{d '2026-12-17'}"));
        GregorianCalendar noon = new GregorianCalendar(2026, 0, 4, 12, 5, 9);
        assertEquals("2026-01-04 12:05:09 004 0 12 26 %", DataUtil.formatDate(noon.getTime(), "DateTime:%Y-%m-%d %H:%M:%S %j %w %I %y %%%q"));
        assertEquals("01/04/2026 12:05:09", DataUtil.formatDate(noon.getTime(), null));
    }
}
