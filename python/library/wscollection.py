# Built-in library module of the analysis: the class of the containers that keep the values
# passed through *args and **kwargs under "items".
class WSCollection:
    def __init__(self, *items):
        self.items = items

    def get(self, key, default=None):
        return self.items

    def keys(self):
        return self.items

    def values(self):
        return self.items
