package completion.provider;

import java.util.List;

/**
 * Used to define what items we should add to the completion box.
 * <code>CompletionItemFactory</code>.<br> Example completion item for
 * different completion types :
 *
 * <code>
 *      public class MyTextCompletionItemFactory implements CompletionItemFactory{
 *          public List<CompletionCellItem> getItems(String completionType) {
 *           List<CompletionCellItem> result = new ArrayList<CompletionCellItem>();
 *          // If completion type is "simple-text" return this item
 *           if (completionType.equals("simple-text")
 *           {
 *              result.add(new CompletionCellItem("Simple-Text-Completion"));
 *           }
 *          return result;
 *          }
 *      }
 * </code >
 */
public interface CompletionItemFactory {

    /**
     *
     * @param completionType the CompletionType we wish the items from. This is
     * typically the same as the AbstractCompletion type getCompletionType().
     *
     */
    List<CompletionCellItem> getItems(String completionType);
}
