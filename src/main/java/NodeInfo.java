/**
 * A story node: its area on the map, the node that travel returns to, the next node (-1: the
 * last), and the mode and argument it starts with.
 */
public class NodeInfo
{
  byte area;
  byte returnNode;
  byte nextNode;
  byte mode;
  byte modeArg;
}
