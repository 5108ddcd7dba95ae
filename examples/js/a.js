import {helper} from './b';
function main(x) { var y = helper(x); return y; }
main(a);
