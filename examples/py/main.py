from util import Greeter, greet
import util


def run(*args, **kwargs):
    g = Greeter()
    return greet(g, *args, **kwargs)


run(1, name=2)
