/*
 * The source languages that ResolverFactory.forLanguage maps to a resolver.
 */
package unnamed;

public enum LanguageType {
    Python,
    JavaScript
}
