/*
 * Checks ExportaExcell on both of its paths. listaObjetosToExcell writes rows of mixed Java
 * objects to an .xlsx file, and the test reads the file back to check values, styles and number
 * formats. postProcessXLS takes an HSSF workbook whose cells are all text, turns dates and numbers
 * into typed cells, and styles the header and data rows. The tests change the default locale and
 * the POI temp-file strategy, which are both JVM-wide, so every test runs
 * restauraLocaleYTemporales afterwards.
 */
package es.talrelor.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

public class ExportaExcellTest {

    /**
     * JUnit makes a new instance for each test, so this holds the default locale from before the
     * test changes it.
     */
    private final Locale localeAnterior = Locale.getDefault();

    @After
    public void restauraLocaleYTemporales() {
        Locale.setDefault(localeAnterior);
        TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy());
    }

    @Test
    public void escribeFilasDeObjetosEnXlsx() throws Exception {
        File fichero = File.createTempFile("exporta", ".xlsx");
        fichero.deleteOnExit();
        Calendar dia = new GregorianCalendar(2024, Calendar.JANUARY, 15);
        // One row covers each type the export handles: the semicolon is expected back as an
        // apostrophe, the date as text in day/month/year, and null as a blank cell.
        List<Object> fila = Arrays.asList("uno;dos", 1.5d, 2.25f, new BigDecimal("1234.5"), 7, dia.getTime(), null);
        String[] titulos = {"Texto", "Double", "Float", "BigDecimal", "Entero", "Fecha", "Nulo"};
        File temporales = Files.createTempDirectory("poi").toFile();
        temporales.deleteOnExit();
        TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(temporales));

        new ExportaExcell().listaObjetosToExcell(Collections.singletonList(fila), titulos, "Hoja", fichero.getPath());

        assertEquals(0, temporales.list().length);

        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(fichero))) {
            Row cabecera = wb.getSheet("Hoja").getRow(0);
            for (int c = 0; c < titulos.length; c++) {
                assertEquals(titulos[c], cabecera.getCell(c).getStringCellValue());
                assertTrue(wb.getFontAt(cabecera.getCell(c).getCellStyle().getFontIndex()).getBold());
            }
            Row datos = wb.getSheet("Hoja").getRow(1);
            assertEquals("uno'dos", datos.getCell(0).getStringCellValue());
            assertEquals(1.5, datos.getCell(1).getNumericCellValue(), 0);
            assertEquals(2.25, datos.getCell(2).getNumericCellValue(), 0);
            assertEquals(1234.5, datos.getCell(3).getNumericCellValue(), 0);
            // Double, Float and BigDecimal all get the two-decimal grouped format; the Integer
            // column's format is not checked.
            for (int c = 1; c <= 3; c++) {
                assertEquals("#,##0.00", datos.getCell(c).getCellStyle().getDataFormatString());
            }
            assertEquals(7, datos.getCell(4).getNumericCellValue(), 0);
            assertEquals("15/01/2024", datos.getCell(5).getStringCellValue());
            assertEquals(CellType.BLANK, datos.getCell(6).getCellType());
        }
    }

    /**
     * Each array becomes one row of text cells starting at row 0, which gives postProcessXLS raw
     * text to convert.
     */
    private static HSSFWorkbook libroDeTexto(String[]... filas) {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet hoja = wb.createSheet();
        for (int r = 0; r < filas.length; r++) {
            HSSFRow fila = hoja.createRow(r);
            for (int c = 0; c < filas[r].length; c++) {
                fila.createCell(c).setCellValue(filas[r][c]);
            }
        }
        return wb;
    }

    @Test
    public void convierteTextoEnFechasYNumerosConColoresPorLinea() throws Exception {
        // With the Spanish locale, "1.234,5" is read with a dot for grouping and a comma for
        // decimals, giving 1234.5.
        Locale.setDefault(new Locale("es", "ES"));
        HSSFWorkbook wb = libroDeTexto(
                new String[]{"Fecha", "Importe", "Tasa", "Nombre", "Ruta"},
                new String[]{"15-01-2024", "1.234,5", "3,1416", "hola", "a/b"},
                new String[]{"hola", "2,5", "1,2345", "adiós", "c/d"});

        // With total -1, each style string in the list applies to one data row in order: the first
        // to row 1 and the second to row 2.
        ExportaExcell.postProcessXLS(wb, -1, Arrays.asList("color:#FF0000;font-weight:bold", "background-color:#FFFF00"));

        HSSFSheet hoja = wb.getSheetAt(0);
        HSSFCell cabecera = hoja.getRow(0).getCell(0);
        assertEquals(HSSFColor.HSSFColorPredefined.BLACK.getIndex(), cabecera.getCellStyle().getFillForegroundColor());
        assertEquals(FillPatternType.SOLID_FOREGROUND, cabecera.getCellStyle().getFillPattern());
        assertEquals(HSSFColor.HSSFColorPredefined.WHITE.getIndex(), cabecera.getCellStyle().getFont(wb).getColor());
        assertTrue(cabecera.getCellStyle().getFont(wb).getBold());

        HSSFRow primera = hoja.getRow(1);
        assertEquals(new GregorianCalendar(2024, Calendar.JANUARY, 15).getTime(), primera.getCell(0).getDateCellValue());
        // "15-01-2024" becomes a real date cell that keeps the dd-MM-yyyy display.
        assertEquals("dd-MM-yyyy", primera.getCell(0).getCellStyle().getDataFormatString());
        assertEquals(1234.5, primera.getCell(1).getNumericCellValue(), 0);
        assertEquals("#,##0.00", primera.getCell(1).getCellStyle().getDataFormatString());
        assertEquals(3.1416, primera.getCell(2).getNumericCellValue(), 1e-9);
        // The value with four decimals gets a four-decimal format, while "1.234,5", with one
        // decimal, gets two.
        assertEquals("#,##0.0000", primera.getCell(2).getCellStyle().getDataFormatString());
        assertEquals("hola", primera.getCell(3).getStringCellValue());
        // "a/b" stays text; it is not taken as a date or a number.
        assertEquals("a/b", primera.getCell(4).getStringCellValue());

        // HSSF colours are palette indexes, so the nearest palette entry to #FF0000 and #FFFF00 is
        // what the fonts and fills are compared against.
        short rojo = wb.getCustomPalette().findSimilarColor(255, 0, 0).getIndex();
        short amarillo = wb.getCustomPalette().findSimilarColor(255, 255, 0).getIndex();
        for (Cell celda : primera) {
            assertEquals(rojo, ((HSSFCell) celda).getCellStyle().getFont(wb).getColor());
            assertTrue(((HSSFCell) celda).getCellStyle().getFont(wb).getBold());
            // A style that only sets the font colour and bold leaves the cell unfilled.
            assertEquals(FillPatternType.NO_FILL, celda.getCellStyle().getFillPattern());
        }
        for (Cell celda : hoja.getRow(2)) {
            assertEquals(amarillo, celda.getCellStyle().getFillForegroundColor());
            assertEquals(FillPatternType.SOLID_FOREGROUND, celda.getCellStyle().getFillPattern());
            // A background-only style gives a solid yellow fill and leaves the font not bold.
            assertFalse(((HSSFCell) celda).getCellStyle().getFont(wb).getBold());
        }
    }

    @Test
    public void sinColoresCuandoTotalNoEsMenosUno() {
        Locale.setDefault(new Locale("es", "ES"));
        HSSFWorkbook wb = libroDeTexto(
                new String[]{"Fecha", "Importe", "Tasa", "Nombre"},
                new String[]{"15-01-2024", "1.234,5", "3,1416", "hola"});

        // Any total other than -1, here with a null style list, still converts the cells but
        // leaves the header unfilled and the data unstyled.
        ExportaExcell.postProcessXLS(wb, 1, null);

        HSSFRow fila = wb.getSheetAt(0).getRow(1);
        assertEquals("dd-MM-yyyy", fila.getCell(0).getCellStyle().getDataFormatString());
        assertEquals("#,##0.00", fila.getCell(1).getCellStyle().getDataFormatString());
        assertEquals("#,##0.0000", fila.getCell(2).getCellStyle().getDataFormatString());
        assertEquals("hola", fila.getCell(3).getStringCellValue());
        assertEquals(FillPatternType.NO_FILL, wb.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFillPattern());
        for (Cell celda : fila) {
            assertEquals(FillPatternType.NO_FILL, celda.getCellStyle().getFillPattern());
            assertFalse(((HSSFCell) celda).getCellStyle().getFont(wb).getBold());
        }
    }
}
