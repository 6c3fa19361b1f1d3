/*
 * Example start: one window holding a DefaultTextCompletionEditor and a JTable whose column is
 * edited by a DefaultCompletionCellEditor, both offering the CountryCompletionFactory items.
 * Outside the IDE nothing starts the completion module or serves the nbres: URLs that the editor
 * settings load their key bindings from, so this class does both.
 */
package completion.spreadsheet.demo;

import completion.editor.DefaultTextCompletionEditor;
import completion.spreadsheet.DefaultCompletionCellEditor;

import java.awt.BorderLayout;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.netbeans.modules.editor.completion.CompletionModule;
import org.openide.util.Lookup;
import org.openide.util.SharedClassObject;
import org.openide.util.URLStreamHandlerRegistration;

public class CompletionDemo {

    static {
        // The platform's factory hands each protocol to the handler registered for it.
        URL.setURLStreamHandlerFactory(Lookup.getDefault().lookup(URLStreamHandlerFactory.class));
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = createFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }

    /**
     * Builds the window with the field on top and the table below it. Runs in the event thread.
     */
    public static JFrame createFrame() {
        // What the module system does when the completion module starts: the completion engine
        // begins to follow the focused editor.
        SharedClassObject.findObject(CompletionModule.class, true).restored();
        JTable table = new JTable(5, 1);
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCompletionCellEditor());
        // The typed key goes on to the cell's editor, which completion follows by focus.
        table.setSurrendersFocusOnKeystroke(true);
        JFrame frame = new JFrame("Completion");
        frame.add(new DefaultTextCompletionEditor(), BorderLayout.NORTH);
        frame.add(new JScrollPane(table), BorderLayout.CENTER);
        frame.setSize(500, 400);
        return frame;
    }

    /**
     * Serves "nbres:/path" and "nbresloc:/path" from the class path, as the IDE's start-up does.
     */
    @URLStreamHandlerRegistration(protocol = {"nbres", "nbresloc"})
    public static class ResourceHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            URL resource = CompletionDemo.class.getClassLoader().getResource(url.getPath().substring(1));
            if (resource == null) {
                throw new FileNotFoundException(url.toString());
            }
            return resource.openConnection();
        }
    }
}
