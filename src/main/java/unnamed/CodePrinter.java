package unnamed;

import com.google.common.base.Strings;

import java.util.List;

/**
 * Raw visitor: each param is an indent in spaces cast to int, and each visit returns null; text
 * accumulates in out.
 */
final class CodePrinter extends NodeVisitor {
    final StringBuilder out = new StringBuilder();

    private final boolean printAll;
    private final GraphNode rootNode;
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
        // Negative indents are clamped to zero.
        out.append(Strings.repeat(" ", Math.max(0, indent)));
    }

    private boolean shouldPrint(NamedNode node) {
        // Only class, function and file visits consult this; other nodes always print.
        return node == rootNode || printAll;
    }

    /**
     * Print subnodes of target, then its cfg
     */
    private void printChildren(NamedNode target, Integer indentLevel) {
        // Sub nodes go one indentWidth deeper; flat cfg nodes stay at the caller's level. Each is
        // followed by a newline.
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
        // Operands print at indent 0 so the whole assignment stays on the line opened by the
        // leading indent.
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
        // No arguments gives "()"; three give "(a, b, c)".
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
    public final Object visit(LiteralNode s, Object param) {
        int indent = (int) param;
        writeIndent(indent);
        // Output has the form [label.]value.
        out.append("[").append(s.label).append(".]").append(s.value);

        return null;
    }

    /**
     * Print format: { key:value ... }
     */
    @Override
    public final Object visit(DictNode we, Object param) {
        final int indent = (int) param;
        writeIndent(indent);
        out.append("{").append(System.lineSeparator());

        // Entries step in by one space rather than by indentWidth.
        final Integer entryIndent = indent + 1;
        we.entries.forEach((key, value) -> {
            writeIndent(entryIndent);
            visit(key, 0);
            out.append(":");
            value.accept(this, entryIndent);
            out.append(System.lineSeparator());
        });

        out.append("}");

        return null;
    }

    @Override
    public final Object visit(WrapNode wp, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        out.append("*");
        wp.child.accept(this, 0);

        return null;
    }


    @Override
    public final Object visit(RefTarget r, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        out.append(String.format("ImportAll(%s)[%s]", r.name, r.getPath()));

        return null;
    }

    /**
     * Print on single line with following format: child_name.name
     */
    @Override
    public final Object visit(MemberNode wa, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        wa.child.accept(this, 0);
        out.append(".").append(wa.name);

        return null;
    }

    @Override
    public final Object visit(WrapperNode wg, Object p) {
        int indent = (int) p;
        writeIndent(indent);
        out.append("return ");
        wg.child.accept(this, 0);

        return null;
    }

    @Override
    public final Object visit(LeafNode y, Object i) {
        final int indent = (int) i;
        writeIndent(indent);
        // Only StringValue literals are quoted; other values print as they are.
        if (y instanceof StringValue) {
            out.append("\"").append(y.value).append("\"");
        } else {
            out.append(y.value);
        }

        return null;
    }

    @Override
    public final Object visit(InvokeSite m, Object p) {
        final int indent = (int) p;
        writeIndent(indent);
        out.append(m.name);

        return null;
    }

    /**
     * Names that stand for hoisted member expressions print like identifiers.
     */
    @Override
    public final Object visit(Module m, Object p) {
        writeIndent((int) p);
        out.append(m.name);

        return null;
    }

    /**
     * Print on single line with format callee(argument, ...)
     */
    @Override
    public final Object visit(CallNode wb, Object p) {
        final int indent = (int) p;
        writeIndent(indent);
        // Callee and arguments print at indent 0 to keep the call on one line.
        wb.callee.accept(this, 0);
        printArgs(wb.getArguments());

        return null;
    }

    @Override
    public final Object visit(FileInvocation q, Object i) {
        final int indent = (int) i;
        writeIndent(indent);
        out.append(String.format("Import(%s)[%s]", q.name, q.getPath()));
        return null;
    }

    @Override
    public final Object visit(JoinNode j, Object p) {
        int indent = (int) p;
        return printAssignment(j, indent);
    }

    @Override
    public final Object visit(CallSite e, Object p) {
        int indent = (int) p;
        return printAssignment(e, indent);
    }

    /**
     * Prints the class header with its base list, then its children
     */
    @Override
    public final Object visit(ClassNode vo, Object param) {
        final int indent = (int) param;
        // Unless this is the starting node or printAll is set, the class and everything under it
        // is omitted.
        if (shouldPrint(vo)) {
            writeIndent(indent);
            out.append(String.format("Class %s extends ", vo.getName()));
            // Bases use the argument format, so a class without bases prints "extends ()".
            printArgs(vo.getSuperClasses());
            newLine();
            printChildren(vo, indent);
        }

        return null;
    }

    /**
     * Prints the function header with its parameters, then its children
     */
    @Override
    public final Object visit(FunctionNode vr, Object param) {
        int indent = (int) param;
        if (shouldPrint(vr)) {
            writeIndent(indent);
            // For name f and params [a, b] this writes "function f (a, b)".
            final String names = String.join(", ", vr.getParams().toArray(new String[0]));
            writeLine(String.format("function %s (%s)", vr.getName(), names));
            printChildren(vr, indent);
        }

        return null;
    }

    /**
     * Print the name using {@link ModuleSource#getFileName() }
     */
    @Override
    public final Object visit(ModuleSource vp, Object i) {
        final int indent = (int) i;
        if (shouldPrint(vp)) {
            writeIndent(indent);
            writeLine(String.format("File %s", vp.getFileName()));
            printChildren(vp, indent);
        }
        return null;
    }

    @Override
    public final Object visit(GraphNode vt, Object param) {
        return null;
    }
}
