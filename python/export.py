"""Exports the modules of a Python project as JSON node graphs for the Java analysis.

Usage: export.py -d PROJECT -e DATA -s SETTINGS

Every .py file of PROJECT is parsed with the ast module and written, in the shape that the Java
node classes read (each node names its class under "type"), to <dir of DATA>/data/<file>.json.
<dir of DATA>/data/imports.json indexes the modules, what each imports and the files that did not
parse; such a file is reported on stderr and exported as an empty module.
"""
import argparse
import ast
import json
import os
import sys


def node(kind, **fields):
    fields["type"] = kind
    return fields


def name(identifier):
    return node("InvokeSite", name=identifier)


def literal(value):
    if isinstance(value, bool):
        return node("BooleanValue", value=value)
    if isinstance(value, (int, float)):
        return node("NumberValue", value=float(value))
    if isinstance(value, (str, bytes)):
        return node("StringValue", value=value if isinstance(value, str) else repr(value))
    return node("VoidValue")


def synthetic(operation, operands):
    return node("CallNode", callee=name("SYNTHETIC " + operation), arguments=operands, named_parameters=[])


class ModuleConverter:
    """Turns one module's ast into nodes; imports resolve against the project root."""

    def __init__(self, root, path):
        self.root = root
        self.path = path
        self.imports = []
        self.counter = 0
        self.lambdas = []

    def resolve(self, module, level):
        parts = module.split(".") if module else []
        if level:
            base = os.path.dirname(self.path)
            for _ in range(level - 1):
                base = os.path.dirname(base)
            bases = [base]
        else:
            bases = [self.root, os.path.dirname(self.path)]
        for directory in bases:
            target = os.path.join(directory, *parts)
            candidates = ([target + ".py"] if parts else []) + [os.path.join(target, "__init__.py")]
            for candidate in candidates:
                if os.path.isfile(candidate):
                    return os.path.realpath(candidate)
        return None

    def module(self, tree):
        cfg, sub_nodes = self.body(tree.body)
        return node("ModuleSource", name=self.path, fileName=self.path, cfg=cfg, subNodes=sub_nodes)

    def body(self, statements):
        cfg, sub_nodes = [], []
        # the lambdas of these statements are functions of this body
        outer, self.lambdas = self.lambdas, sub_nodes
        for statement in statements:
            if isinstance(statement, (ast.FunctionDef, ast.AsyncFunctionDef)):
                sub_nodes.append(self.function(statement, False))
            elif isinstance(statement, ast.ClassDef):
                sub_nodes.append(self.klass(statement))
            else:
                inner_cfg, inner_subs = self.statement(statement)
                cfg.extend(inner_cfg)
                sub_nodes.extend(inner_subs)
        self.lambdas = outer
        return cfg, sub_nodes

    def function(self, definition, in_class):
        arguments = definition.args
        positional = arguments.posonlyargs + arguments.args
        params = [a.arg for a in positional + arguments.kwonlyargs]
        defaults = list(zip(positional[len(positional) - len(arguments.defaults):], arguments.defaults))
        defaults += [(a, d) for a, d in zip(arguments.kwonlyargs, arguments.kw_defaults) if d is not None]
        cfg = [node("JoinNode", lhs=name(a.arg), rhs=self.expr(d)) for a, d in defaults]
        body_cfg, sub_nodes = self.body(definition.body)
        cfg += body_cfg
        constructor = in_class and definition.name == "__init__"
        if constructor and params:
            # calling a class gives its instance: the constructor returns self
            cfg.append(node("WrapperNode", child=name(params[0])))
        return node("FunctionNode", name=definition.name, params=params, constructor=constructor,
                    varargsName=arguments.vararg.arg if arguments.vararg else None,
                    kwargsName=arguments.kwarg.arg if arguments.kwarg else None,
                    cfg=cfg, subNodes=sub_nodes)

    def klass(self, definition):
        functions = (ast.FunctionDef, ast.AsyncFunctionDef)
        methods = [s for s in definition.body if isinstance(s, functions)]
        cfg, sub_nodes = self.body([s for s in definition.body if not isinstance(s, functions)])
        sub_nodes += [self.function(method, True) for method in methods]
        bases = [self.expr(base) for base in definition.bases]
        if not bases and not any(method.name == "__init__" for method in methods):
            sub_nodes.append(node("FunctionNode", name="__init__", params=["self"], constructor=True,
                                  cfg=[node("WrapperNode", child=name("self"))], subNodes=[]))
        return node("ClassNode", name=definition.name, bases=bases, cfg=cfg, subNodes=sub_nodes)

    def temp(self):
        self.counter += 1
        return "_ws_export_%d" % self.counter

    def assign(self, target, value):
        if isinstance(target, ast.Name):
            return [node("CallSite", lhs=name(target.id), rhs=value)]
        if isinstance(target, ast.Attribute):
            return [node("CallSite", lhs=node("MemberNode", child=self.expr(target.value), name=target.attr),
                         rhs=value)]
        if isinstance(target, ast.Starred):
            return self.assign(target.value, value)
        if isinstance(target, (ast.Tuple, ast.List)):
            holder = self.temp()
            result = [node("CallSite", lhs=name(holder), rhs=value)]
            for element in target.elts:
                result += self.assign(element, name(holder))
            return result
        return [value]

    def statement(self, s):
        if isinstance(s, ast.Return):
            return [node("WrapperNode", child=self.expr(s.value) if s.value else literal(None))], []
        if isinstance(s, ast.Assign):
            value = self.expr(s.value)
            if len(s.targets) == 1:
                return self.assign(s.targets[0], value), []
            holder = self.temp()
            result = [node("CallSite", lhs=name(holder), rhs=value)]
            for target in s.targets:
                result += self.assign(target, name(holder))
            return result, []
        if isinstance(s, ast.AnnAssign):
            return (self.assign(s.target, self.expr(s.value)) if s.value else []), []
        if isinstance(s, ast.AugAssign):
            operation = synthetic(type(s.op).__name__, [self.expr(s.target), self.expr(s.value)])
            return self.assign(s.target, operation), []
        if isinstance(s, ast.Expr):
            return ([] if isinstance(s.value, ast.Constant) else [self.expr(s.value)]), []
        if isinstance(s, ast.Import):
            result = []
            for alias in s.names:
                path = self.resolve(alias.name, 0)
                self.imports.append(alias.name)
                if path and alias.asname:
                    result.append(node("CallSite", lhs=name(alias.asname),
                                       rhs=node("FileInvocation", name=alias.name, path=path)))
                elif path:
                    # import a.b binds a to the package, whose attribute b is the module a.b
                    parts = alias.name.split(".")
                    for i in range(1, len(parts) + 1):
                        package = ".".join(parts[:i])
                        package_path = self.resolve(package, 0)
                        if package_path:
                            target = ast.parse(package).body[0].value
                            result += self.assign(target, node("FileInvocation", name=package, path=package_path))
            return result, []
        if isinstance(s, ast.ImportFrom):
            module = "." * s.level + (s.module or "")
            self.imports.append(module)
            path = self.resolve(s.module, s.level)
            if not path:
                return [], []
            if any(alias.name == "*" for alias in s.names):
                return [node("RefTarget", name=module, path=path)], []
            result = []
            for alias in s.names:
                # a submodule of the package is imported as that module, anything else as a member
                submodule = self.resolve(((s.module + ".") if s.module else "") + alias.name, s.level)
                value = (node("FileInvocation", name=module + "." + alias.name, path=submodule) if submodule
                         else node("MemberNode", child=node("FileInvocation", name=module, path=path),
                                   name=alias.name))
                result.append(node("CallSite", lhs=name(alias.asname or alias.name), rhs=value))
            return result, []
        cfg, sub_nodes = [], []
        if isinstance(s, (ast.If, ast.While)):
            cfg.append(self.expr(s.test))
        elif isinstance(s, (ast.For, ast.AsyncFor)):
            cfg += self.assign(s.target, self.expr(s.iter))
        elif isinstance(s, (ast.With, ast.AsyncWith)):
            for item in s.items:
                value = self.expr(item.context_expr)
                cfg += self.assign(item.optional_vars, value) if item.optional_vars else [value]
        elif isinstance(s, ast.Raise) and s.exc:
            cfg.append(self.expr(s.exc))
        blocks = [getattr(s, field, []) for field in ("body", "orelse", "finalbody")]
        blocks += [handler.body for handler in getattr(s, "handlers", [])]
        for block in blocks:
            if isinstance(block, list):
                block_cfg, block_subs = self.body(block)
                cfg += block_cfg
                sub_nodes += block_subs
        return cfg, sub_nodes

    def expr(self, e):
        if isinstance(e, ast.Name):
            return name(e.id)
        if isinstance(e, ast.Attribute):
            return node("MemberNode", child=self.expr(e.value), name=e.attr)
        if isinstance(e, ast.Constant):
            return literal(e.value)
        if isinstance(e, ast.Call):
            arguments, named, named_values = [], [], []
            for argument in e.args:
                if isinstance(argument, ast.Starred) and isinstance(argument.value, ast.Name):
                    arguments.append(node("WrapNode", child=name(argument.value.id)))
                else:
                    arguments.append(self.expr(argument.value if isinstance(argument, ast.Starred) else argument))
            for keyword in e.keywords:
                if keyword.arg is None and isinstance(keyword.value, ast.Name):
                    arguments.append(node("WrapNode", child=name(keyword.value.id)))
                elif keyword.arg is None:
                    arguments.append(self.expr(keyword.value))
                else:
                    named.append(keyword.arg)
                    named_values.append(self.expr(keyword.value))
            return node("CallNode", callee=self.expr(e.func), arguments=arguments + named_values,
                        named_parameters=named)
        if isinstance(e, ast.JoinedStr):
            return node("ListNode", items=[self.expr(v.value) if isinstance(v, ast.FormattedValue)
                                           else self.expr(v) for v in e.values])
        if isinstance(e, (ast.Await, ast.Starred, ast.NamedExpr)):
            return self.expr(e.value)
        if isinstance(e, (ast.Yield, ast.YieldFrom)):
            return self.expr(e.value) if e.value else literal(None)
        if isinstance(e, ast.Lambda):
            # the function a def would give, under a generated name
            definition = ast.FunctionDef(name=self.temp(), args=e.args, body=[ast.Return(value=e.body)])
            self.lambdas.append(self.function(definition, False))
            return name(definition.name)
        operands = [self.expr(child) for child in ast.iter_child_nodes(e) if isinstance(child, ast.expr)]
        return synthetic(type(e).__name__, operands)


def main(argv):
    parser = argparse.ArgumentParser(description="Export a Python project for the analysis.")
    parser.add_argument("-d", dest="project", required=True)
    parser.add_argument("-e", dest="data", required=True)
    parser.add_argument("-s", dest="settings", required=True)
    options = parser.parse_args(argv)
    with open(options.settings) as settings:
        json.load(settings)
    root = os.path.realpath(options.project)
    out = os.path.join(os.path.dirname(os.path.abspath(options.data)), "data")
    index = {"modules": {}, "errors": {}}
    for directory, dirs, files in os.walk(root):
        dirs[:] = sorted(d for d in dirs if not d.startswith(".") and d != "__pycache__")
        for file_name in sorted(f for f in files if f.endswith(".py")):
            path = os.path.join(directory, file_name)
            relative = os.path.relpath(path, root)
            converter = ModuleConverter(root, path)
            try:
                with open(path, encoding="utf-8") as source:
                    module = converter.module(ast.parse(source.read(), path))
            except (SyntaxError, ValueError, UnicodeDecodeError, RecursionError) as error:
                index["errors"][relative] = "%s: %s" % (type(error).__name__, error)
                print("Could not parse %s: %s" % (path, error), file=sys.stderr)
                module = node("ModuleSource", name=path, fileName=path, cfg=[], subNodes=[])
            index["modules"][relative] = {"module": os.path.splitext(relative)[0].replace(os.sep, "."),
                                          "imports": list(dict.fromkeys(converter.imports))}
            target = os.path.join(out, relative + ".json")
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "w") as json_file:
                json.dump(module, json_file)
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "imports.json"), "w") as imports:
        json.dump(index, imports, indent=1)


if __name__ == "__main__":
    main(sys.argv[1:])
