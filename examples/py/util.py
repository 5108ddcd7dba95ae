class Greeter:
    def __init__(self):
        self.n = 1

    def hello(self):
        return self.n


def greet(g, name=None):
    return g.hello()
