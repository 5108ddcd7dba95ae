export function helper(v) { return inner(v); }
function inner(w) { return w; }
