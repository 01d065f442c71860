/*
 * Checks LectorMatricula in two stages: extraerTexto reads the text from the image file at a given
 * path, and buscarMatricula finds a plate in a string or returns null. foto draws a known text
 * into a temporary PNG so the whole read-then-search path runs on a fixed image. The other tests
 * call buscarMatricula on plain strings to fix which formats it accepts and which it prefers when
 * more than one appears.
 */
package es.talrelor.imagen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class LectorMatriculaTest {

    /**
     * Dibuja una foto de 1000x800 con el texto en una banda blanca dentro de la zona que se recorta.
     */
    private static String foto(String texto) throws Exception {
        BufferedImage img = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 1000, 800);
        g.setColor(Color.WHITE);
        g.fillRect(180, 385, 780, 90);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 70));
        // The baseline sits at y 455, so a 70-point bold font keeps the glyphs inside the white
        // band from 385 to 475 rather than on the grey background.
        g.drawString(texto, 220, 455);
        g.dispose();
        File fichero = File.createTempFile("matricula", ".png");
        // Only the path is returned, because extraerTexto takes a path; the file is removed when
        // the JVM exits.
        fichero.deleteOnExit();
        ImageIO.write(img, "png", fichero);
        return fichero.getPath();
    }

    @Test
    public void leeLaMatriculaDeUnaFoto() throws Exception {
        assertEquals("1234 BCD", LectorMatricula.buscarMatricula(LectorMatricula.extraerTexto(foto("1234 BCD"))));
        // Readable text that holds no plate must also give null, not just an unreadable image.
        assertNull(LectorMatricula.buscarMatricula(LectorMatricula.extraerTexto(foto("HOLA MUNDO"))));
    }

    @Test
    public void matriculaNacional() {
        assertEquals("1234 BCD", LectorMatricula.buscarMatricula("1234 BCD"));
        assertEquals("1234BCD", LectorMatricula.buscarMatricula("1234BCD"));
        assertEquals("1234 bcd", LectorMatricula.buscarMatricula("1234 bcd"));
        // A plate is found inside surrounding characters, and only the plate part is returned.
        assertEquals("1234 BCD", LectorMatricula.buscarMatricula("XX1234 BCDYY"));
        assertNull(LectorMatricula.buscarMatricula("1234 BAD"));
    }

    @Test
    public void matriculaProvincialYPrioridad() {
        assertEquals("M-1234-AB", LectorMatricula.buscarMatricula("COCHE M-1234-AB"));
        // The four-digit, three-letter form wins even though the provincial plate comes first in
        // the text.
        assertEquals("5678 FGH", LectorMatricula.buscarMatricula("M-1234-AB 5678 FGH"));
        assertNull(LectorMatricula.buscarMatricula("SIN MATRICULA 12-34"));
    }
}
