package completion.provider;

/**
 * The LinkResolver interface defines required methods that need to be implemented when creating a new resolver.
 */
public interface LinkResolver {

    /**
     * Sets the link that will be used.
     *
     * @param link the link to the documentation. Example "#method-name".
     */
    void setLink(String link);

    /**
     * Retrieves the <code>CompletionCellDocumentation</code> that was retrieved
     * from a link.
     *
     * @return the documentation that was fetched from the resolved link.
     */
    CompletionCellDocumentation getDocumentation();
}
