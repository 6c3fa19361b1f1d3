/*
 * Runs each job in the example's window under a (virtual) display: keys are typed with a Robot,
 * the popup's items and the documentation are read from the open windows.
 */
package completion;

import completion.editor.AbstractCompletionEditor;
import completion.editor.DefaultTextCompletionEditor;
import completion.provider.CompletionCellDocumentation;
import completion.provider.CompletionCellItem;
import completion.provider.CompletionItemFactory;
import completion.provider.LinkResolver;
import completion.spreadsheet.demo.CompletionDemo;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.api.editor.completion.Completion;
import org.netbeans.api.editor.mimelookup.MimeLookup;
import org.netbeans.spi.editor.completion.CompletionProvider;
import org.openide.util.lookup.ServiceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test opens a fresh window from CompletionDemo.createFrame. The tests expect the registered
 * item factories to offer country names such as Sweden and Norway, besides First and Second below.
 */
public class CompletionTest {

    private final Robot robot;
    private JFrame frame;
    private DefaultTextCompletionEditor field;
    private JTable table;

    public CompletionTest() throws Exception {
        robot = new Robot();
        robot.setAutoDelay(30);
    }

    @Before
    public void openWindow() throws Exception {
        // The frame is built and shown on the event thread, as createFrame requires, and only then
        // searched for its components.
        frame = onEdt(() -> {
            JFrame f = CompletionDemo.createFrame();
            f.setVisible(true);
            return f;
        });
        // The frame holds one field and one table, so the first match in the depth-first search is
        // the one wanted.
        field = (DefaultTextCompletionEditor) all(frame, DefaultTextCompletionEditor.class).get(0);
        table = (JTable) all(frame, JTable.class).get(0);
        robot.waitForIdle();
        // Clicking gives the field the focus, so the typed keys reach it and completion follows
        // it.
        click(field);
    }

    @After
    public void closeWindow() throws Exception {
        onEdt(() -> {
            // The popup is hidden before disposal so that no popup window left over from one test
            // is found by the next test's search of Window.getWindows.
            Completion.get().hideAll();
            frame.dispose();
            return null;
        });
    }

    @Test
    public void fieldOffersMatchingItemsAndPicksOne() throws Exception {
        type("swe");
        List<String> items = items();
        assertTrue(items.contains("Sweden"));
        // Matching ignores case, so "swe" finds "Sweden", and no item that lacks the prefix may
        // appear.
        items.forEach(text -> assertTrue(text, text.toLowerCase().startsWith("swe")));
        key(KeyEvent.VK_ENTER);
        waitFor(() -> field.getText().equals("Sweden"));

        // Leading spaces are skipped: the item replaces only the prefix after them.
        hidePopupAndClearField();
        // With two leading spaces, the item's start offset is 2, so the three typed characters at
        // 2..5 are replaced and the spaces stay.
        type("  swe");
        assertTrue(items().contains("Sweden"));
        key(KeyEvent.VK_ENTER);
        waitFor(() -> field.getText().equals("  Sweden"));

        hidePopupAndClearField();
        type("qqq");
        // itemsAfterPause is used here because items waits for a non-empty list and would time out
        // when nothing matches.
        assertEquals(List.of(), itemsAfterPause());
    }

    @Test
    public void enterAndTabMoveFocusAndTextSurvivesRefocus() throws Exception {
        type("qqq");
        // The popup is hidden first, so the key reaches the field itself, and each key must move
        // the focus on to the table.
        for (int code : new int[]{KeyEvent.VK_ENTER, KeyEvent.VK_TAB}) {
            Completion.get().hideAll();
            key(code);
            waitFor(() -> focusOwner() == table);
            click(field);
            // The focus request is repeated on every poll until it takes effect.
            waitFor(() -> { field.requestFocus(); return focusOwner() == field; });
            assertEquals("qqq", field.getText());
        }
    }

    @Test
    public void autoPopupSwitchLeavesOnlyCtrlSpace() throws Exception {
        // Completion asks the provider registered for the field's MIME type.
        AbstractCompletionEditor provider = (AbstractCompletionEditor) MimeLookup
                .getLookup("text/completion-editor-default").lookup(CompletionProvider.class);
        // A query type of 0 stops the popup from opening on typing; the finally block restores the
        // normal value because later tests use the same provider.
        provider.autoShowCompletionQuery = 0;
        try {
            type("swe");
            assertEquals(List.of(), itemsAfterPause());
            // Ctrl+Space still opens the popup while completion on typing is off.
            key(KeyEvent.VK_CONTROL, KeyEvent.VK_SPACE);
            assertTrue(items().contains("Sweden"));
        } finally {
            provider.autoShowCompletionQuery = CompletionProvider.COMPLETION_QUERY_TYPE;
        }
    }

    @Test
    public void cellEditIsCommittedAsCellValue() throws Exception {
        // Clicking row 0 starts the edit, and the typed key passes focus into the cell's editor.
        clickCell(0);
        type("norw");
        assertEquals(List.of("Norway"), items());
        key(KeyEvent.VK_ENTER);
        // Clicking another row ends the edit of row 0, which commits the editor's text as the cell
        // value.
        clickCell(2);
        waitFor(() -> "Norway".equals(table.getValueAt(0, 0)));
    }

    @Test
    public void documentationWindowShowsSelectedItemsText() throws Exception {
        type("swede");
        assertEquals(List.of("Sweden"), items());
        documentationPane("Fr\u00e4sig info om Sweden");
    }

    @Test
    public void linkGoesThroughTheLinkResolver() throws Exception {
        type("zzt");
        JEditorPane pane = documentationPane("Second");
        onEdt(() -> {
            // This fires the event a click on the anchor would produce: ACTIVATED, with no URL and
            // "#more" as its description.
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, null, "#more"));
            return null;
        });
        // The same documentation pane now shows the text that TestResolver built from the link.
        documentationPane("Resolved #more");
        assertEquals("#more", Second.RESOLVER.link);
    }

    @Test
    public void laterFactoryWinsAndEmptyTextsAreNotOffered() throws Exception {
        // Ctrl+Space on the empty field lists every item.
        key(KeyEvent.VK_CONTROL, KeyEvent.VK_SPACE);
        List<String> items = items();
        assertTrue(items.contains("Sweden"));
        // First and Second both offer "Zztest", but it appears once, and the documentation check
        // below shows that Second's item is the one kept.
        assertEquals(1, items.stream().filter("Zztest"::equals).count());
        // First's empty text is not among the offered items.
        assertFalse(items.contains(""));
        Completion.get().hideAll();
        type("zzt");
        documentationPane("Second");
    }

    /** Offers "Zztest" and an empty text; registered before Second. */
    @ServiceProvider(service = CompletionItemFactory.class, position = 1)
    public static class First implements CompletionItemFactory {

        @Override
        public List<CompletionCellItem> getItems(String completionType) {
            return Arrays.asList(item("Zztest", "First"), item("", "Empty"));
        }
    }

    /** Offers "Zztest" again, with a link that a resolver answers. */
    @ServiceProvider(service = CompletionItemFactory.class, position = 2)
    public static class Second implements CompletionItemFactory {

        /**
         * One resolver is shared by every item that item() builds, including First's, so the test
         * can read back which link was followed.
         */
        static final TestResolver RESOLVER = new TestResolver();

        @Override
        public List<CompletionCellItem> getItems(String completionType) {
            CompletionCellItem item = item("Zztest", "Second <a href=\"#more\">more</a>");
            return List.of(item);
        }
    }

    static class TestResolver implements LinkResolver {

        /**
         * Holds the most recent link passed to setLink; it stays null until a link is followed.
         */
        String link;

        @Override
        public void setLink(String link) {
            this.link = link;
        }

        @Override
        public CompletionCellDocumentation getDocumentation() {
            CompletionCellDocumentation doc = new CompletionCellDocumentation();
            // The returned text embeds the link, so "#more" gives "Resolved #more".
            doc.setText("Resolved " + link);
            return doc;
        }
    }

    static CompletionCellItem item(String text, String docText) {
        CompletionCellItem item = new CompletionCellItem(text);
        CompletionCellDocumentation doc = new CompletionCellDocumentation();
        doc.setText(docText);
        doc.setLinkResolver(Second.RESOLVER);
        item.setCompletionCellDocumentation(doc);
        return item;
    }

    // --- reading the screen and typing ---

    private List<String> items() throws Exception {
        AtomicReference<List<String>> found = new AtomicReference<>();
        // The list is read again on every poll until some showing list holds items; the first
        // non-empty reading is returned.
        waitFor(() -> {
            found.set(visibleItems());
            return !found.get().isEmpty();
        });
        return found.get();
    }

    private List<String> itemsAfterPause() throws Exception {
        // Absence cannot be awaited, so the method waits 1.5 s and reads once.
        Thread.sleep(1500);
        return onEdt(this::visibleItems);
    }

    private List<String> visibleItems() {
        List<String> texts = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            for (Component list : all(window, JList.class)) {
                // Hidden popup windows remain in Window.getWindows, so only showing lists count,
                // and only their CompletionCellItem elements.
                if (list.isShowing()) {
                    JList<?> jlist = (JList<?>) list;
                    for (int i = 0; i < jlist.getModel().getSize(); i++) {
                        Object element = jlist.getModel().getElementAt(i);
                        if (element instanceof CompletionCellItem) {
                            texts.add(((CompletionCellItem) element).getText());
                        }
                    }
                }
            }
        }
        return texts;
    }

    private JEditorPane documentationPane(String text) throws Exception {
        AtomicReference<JEditorPane> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                for (Component pane : all(window, JEditorPane.class)) {
                    javax.swing.text.Document doc = ((JEditorPane) pane).getDocument();
                    // The completion field is itself a JEditorPane and is skipped so that its own
                    // text never matches.
                    if (pane.isShowing() && doc.getText(0, doc.getLength()).contains(text)
                            && !(pane instanceof AbstractCompletionEditor)) {
                        found.set((JEditorPane) pane);
                        return true;
                    }
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Searches depth-first through every descendant of root; root itself is not tested.
     */
    private static List<Component> all(Container root, Class<?> type) {
        List<Component> result = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                result.add(child);
            }
            if (child instanceof Container) {
                result.addAll(all((Container) child, type));
            }
        }
        return result;
    }

    private Component focusOwner() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

    private void type(String text) {
        for (char c : text.toCharArray()) {
            // No Shift is pressed, so only characters typed without Shift, such as lowercase
            // letters and spaces, come out as written.
            key(KeyEvent.getExtendedKeyCodeForChar(c));
        }
        robot.waitForIdle();
    }

    private void key(int... codes) {
        for (int code : codes) {
            robot.keyPress(code);
        }
        // Keys are released in reverse order, so for Ctrl+Space the Ctrl key is still held while
        // Space is released.
        for (int i = codes.length - 1; i >= 0; i--) {
            robot.keyRelease(codes[i]);
        }
        robot.waitForIdle();
    }

    private void hidePopupAndClearField() throws Exception {
        onEdt(() -> {
            Completion.get().hideAll();
            field.setText("");
            return null;
        });
    }

    private void clickCell(int row) throws Exception {
        Point p = onEdt(() -> table.getCellRect(row, 0, true).getLocation());
        // The point lies 20 px in from the cell's left edge, halfway down row `row`.
        click(table, p.x + 20, p.y + table.getRowHeight() / 2);
    }

    private void click(Component component) throws Exception {
        click(component, 20, component.getHeight() / 2);
    }

    private void click(Component component, int x, int y) throws Exception {
        Point p = onEdt(component::getLocationOnScreen);
        robot.mouseMove(p.x + x, p.y + y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        // A further 300 ms lets the focus change that the click causes settle before the next
        // step.
        Thread.sleep(300);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // With 100 tries 100 ms apart, a condition gets about 10 s before the test fails with
        // "timed out".
        for (int i = 0; i < 100; i++) {
            // The condition runs on the event thread, so it reads Swing state where Swing changes
            // it.
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                // An exception thrown by the call is caught here and rethrown on the calling
                // thread below, so the test sees it directly.
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
