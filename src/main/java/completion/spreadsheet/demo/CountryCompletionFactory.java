/*
 * Demo factory that answers only the "default" completion type. It creates one item for each
 * available JVM locale, named by the locale's country in the default display locale, and gives
 * each item its own documentation with text and a fixed URL.
 */
package completion.spreadsheet.demo;

import completion.provider.CompletionCellDocumentation;
import completion.provider.CompletionCellItem;
import completion.provider.CompletionItemFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.openide.util.Exceptions;
import org.openide.util.lookup.ServiceProvider;

/**
 *
 * Implements a CompletionItemFactory used to create items with information about countries
 *
 */
@ServiceProvider(service = CompletionItemFactory.class)
public class CountryCompletionFactory implements CompletionItemFactory {

    @Override
    public List<CompletionCellItem> getItems(String completionType) {
        List<CompletionCellItem> result = new ArrayList<CompletionCellItem>();
        // Any other type yields an empty list, never null.
        if (completionType.equals("default")) {
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                // Several locales share a country and some have none, so names can repeat or be
                // empty; the editors keep one item per text and skip empty ones.
                CompletionCellItem item = new CompletionCellItem(locale.getDisplayCountry());
                CompletionCellDocumentation doc = new CompletionCellDocumentation();
                doc.setText("Fr\u00e4sig info om " + locale.getDisplayCountry());
                try {
                    doc.setUrl(new URL("http://www.google.se"));
                } catch (MalformedURLException ex) {
                    Exceptions.printStackTrace(ex);
                }
                item.setCompletionCellDocumentation(doc);
                result.add(item);
            }
        }
        return result;
    }
}
