/*
 * Supplies the possible types of an assignment's right side under a given state.
 */
package unnamed;

import java.util.Set;

public interface ExpressionTypeResolver {

    Set<NamedNode> resolveTypes(CallSite assignment, Value state);

}
