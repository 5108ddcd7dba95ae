/*
 * Renders a node graph as indented pseudo-source text in the out buffer by double dispatch. Each
 * visit overload receives the current indent as its Object parameter, writes that indentation,
 * then asks its children to accept the printer, usually with indent 0 so that nested expressions
 * stay on one line. Files, classes and functions print a header and then their children through
 * printChildren, but only for the root node unless printAll is set. Output accumulates in out
 * across calls, so one printer serves one print and its text is read from out afterwards.
 */
package unnamed;

import com.google.common.base.Strings;

import java.util.List;

final class CodePrinter extends NodeVisitor {
    /**
     * Holds all output; printCode reads it after the walk.
     */
    final StringBuilder out = new StringBuilder();

    private final boolean printAll;
    private final GraphNode rootNode;
    /**
     * Spaces added per nesting level for sub nodes; GraphNode passes 4.
     */
    private final int indentWidth;

    CodePrinter(int indent, boolean printAll, GraphNode rootNode) {
        this.indentWidth = indent;
        this.printAll = printAll;
        this.rootNode = rootNode;
    }

    /**
     * Write an entire line, including newline character
     */
    private void writeLine(String word) {
        out.append(word);
        newLine();
    }

    private void newLine() {
        out.append(System.lineSeparator());
    }

    /**
     * Write whitespace
     */
    private void writeIndent(int indent) {
        // Negative indents print nothing instead of failing.
        out.append(Strings.repeat(" ", Math.max(0, indent)));
    }

    private boolean shouldPrint(NamedNode node) {
        // Compared by identity, so with printAll off only the node printing started from shows its
        // header and body, and nested classes, functions and files are skipped entirely.
        return node == rootNode || printAll;
    }

    /**
     * Print subnodes of target, then its cfg
     */
    private void printChildren(NamedNode target, Integer indentLevel) {
        // Sub nodes such as nested functions go one level deeper, while flattened control flow
        // nodes stay at the parent's level; for a file printed at 0 with width 4, its functions
        // print at 4 and its statements at 0.
        final int indent = indentLevel + indentWidth;
        target.getSubNodes().forEach(
                child -> {
                    child.accept(this, indent);
                    newLine();
                }
        );
        target.getFlatNodes().forEach(
                child -> {
                    child.accept(this, indentLevel);
                    newLine();
                }
        );
    }

    /**
     * Print assignments sharing same line
     */
    private Void printAssignment(CallSite node, Integer indent) {
        writeIndent(indent);
        // Both sides get indent 0 because the indent was already written once for the whole line.
        node.lhs.accept(this, 0);
        out.append(" = ");
        node.rhs.accept(this, 0);

        return null;
    }

    /**
     * Print list items and surrounding parentheses
     */
    private void printArgs(List<GraphNode> args) {
        out.append("(");
        // An empty list prints "()"; otherwise a separator goes before each argument after the
        // first, so three arguments print "(a, b, c)".
        if (!args.isEmpty()) {
            args.get(0).accept(this, 0);
            for (int i = 1; i < args.size(); i++) {
                out.append(", ");
                args.get(i).accept(this, 0);
            }
        }
        out.append(")");
    }

    @Override
    public final Object visit(LiteralNode literal, Object param) {
        int indent = (int) param;
        writeIndent(indent);
        // Printed as "[label.]value" on one line.
        out.append("[").append(literal.label).append(".]").append(literal.value);

        return null;
    }

    /**
     * Print format: { key:value ... }
     */
    @Override
    public final Object visit(DictNode dict, Object param) {
        final int indent = (int) param;
        writeIndent(indent);
        out.append("{").append(System.lineSeparator());

        // Entries are indented by one space past the brace, not by indentWidth.
        final Integer entryIndent = indent + 1;
        dict.entries.forEach((key, value) -> {
            writeIndent(entryIndent);
            visit(key, 0);
            out.append(":");
            // The value gets the entry indent, so it writes that indentation again right after the
            // colon.
            value.accept(this, entryIndent);
            out.append(System.lineSeparator());
        });

        // The closing brace gets no indentation of its own.
        out.append("}");

        return null;
    }

    @Override
    public final Object visit(WrapNode wrap, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        // A wrapped child is printed inline after a "*" prefix.
        out.append("*");
        wrap.child.accept(this, 0);

        return null;
    }


    @Override
    public final Object visit(RefTarget importAll, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        // Prints name and path as ImportAll(name)[path].
        out.append(String.format("ImportAll(%s)[%s]", importAll.name, importAll.getPath()));

        return null;
    }

    /**
     * Print on single line with following format: child_name.name
     */
    @Override
    public final Object visit(MemberNode member, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        member.child.accept(this, 0);
        out.append(".").append(member.name);

        return null;
    }

    @Override
    public final Object visit(WrapperNode returnNode, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        out.append("return ");
        returnNode.child.accept(this, 0);

        return null;
    }

    @Override
    public final Object visit(LeafNode leaf, Object i) {
        final int indent = (int) i;
        writeIndent(indent);
        // StringValue leaves are wrapped in double quotes; all other leaves print their raw value.
        if (leaf instanceof StringValue) {
            out.append("\"").append(leaf.value).append("\"");
        } else {
            out.append(leaf.value);
        }

        return null;
    }

    @Override
    public final Object visit(InvokeSite identifier, Object p) {
        final int indent = (int) p;
        writeIndent(indent);
        out.append(identifier.name);

        return null;
    }

    /**
     * Names that stand for hoisted member expressions print like identifiers.
     */
    @Override
    public final Object visit(Module reference, Object p) {
        writeIndent((int) p);
        out.append(reference.name);

        return null;
    }

    /**
     * Print on single line with format callee(argument, ...)
     */
    @Override
    public final Object visit(CallNode call, Object p) {
        final int indent = (int) p;
        writeIndent(indent);
        call.callee.accept(this, 0);
        // Callee and argument list print inline, with no space between them.
        printArgs(call.getArguments());

        return null;
    }

    @Override
    public final Object visit(FileInvocation file, Object i) {
        final int indent = (int) i;
        writeIndent(indent);
        // Prints name and path as Import(name)[path].
        out.append(String.format("Import(%s)[%s]", file.name, file.getPath()));
        return null;
    }

    @Override
    public final Object visit(JoinNode join, Object p) {
        int indent = (int) p;
        // Join nodes print exactly like assignments, as lhs = rhs.
        return printAssignment(join, indent);
    }

    @Override
    public final Object visit(CallSite assignment, Object p) {
        int indent = (int) p;
        return printAssignment(assignment, indent);
    }

    /**
     * Prints the class header with its base list, then its children
     */
    @Override
    public final Object visit(ClassNode classNode, Object param) {
        final int indent = (int) param;
        if (shouldPrint(classNode)) {
            writeIndent(indent);
            out.append(String.format("Class %s extends ", classNode.getName()));
            // The parentheses always print, so a class without bases shows "extends ()".
            printArgs(classNode.getSuperClasses());
            newLine();
            printChildren(classNode, indent);
        }

        return null;
    }

    /**
     * Prints the function header with its parameters, then its children
     */
    @Override
    public final Object visit(FunctionNode function, Object param) {
        int indent = (int) param;
        if (shouldPrint(function)) {
            writeIndent(indent);
            // Parameter names are joined with ", ", so params a and b for f give "function f (a,
            // b)".
            final String names = String.join(", ", function.getParams().toArray(new String[0]));
            writeLine(String.format("function %s (%s)", function.getName(), names));
            printChildren(function, indent);
        }

        return null;
    }

    /**
     * Print the name using {@link ModuleSource#getFileName() }
     */
    @Override
    public final Object visit(ModuleSource source, Object i) {
        final int indent = (int) i;
        if (shouldPrint(source)) {
            writeIndent(indent);
            writeLine(String.format("File %s", source.getFileName()));
            printChildren(source, indent);
        }
        return null;
    }

    @Override
    public final Object visit(GraphNode node, Object param) {
        // This overload writes nothing, not even indentation.
        return null;
    }
}
