/*
 * Parses one chapter script into arrays of nodes, dialogs, timed choices and minigame events,
 * indexed by their order in the file, plus the chapter's name, pass score and ending ids. load
 * must run before the getters, and release drops only the arrays. Each L or O line joins the most
 * recent D or C. Three static flags, raised by Minigame for each judged press, are each read and
 * cleared once by a poll method.
 */
import java.util.Vector;

/**
 * One chapter's story and its score. The script /story<chapter>.txt is UTF-8 lines, each a tag
 * and its values; ids count from 0 in the order of each kind:
 *   name TEXT | pass SCORE | good DIALOG | bad DIALOG
 *   N area returnNode nextNode mode modeArg            (node)
 *   D nextMode nextArg, then L speaker animation TEXT  (dialog and its lines)
 *   C nextMode nextArg TITLE, then O score nextMode nextArg TEXT  (timed choice and its choices)
 *   E displayType winMode winArg winScore failMode failArg failScore  (minigame event)
 */
public class SaveStore
{
  /**
   * Static so Minigame can raise them without an instance; each stays up until its poll.
   */
  static boolean normalEffect = false;
  static boolean perfectEffect = false;
  static boolean missEffect = false;
  /**
   * Scratch filled by readNumbers and read right after it; seven slots fit the longest record, E.
   */
  private static int[] values = new int[7];
  private NodeInfo[] nodes = null;
  private DialogInfo[] dialogs = null;
  private LevelInfo[] levels = null;
  private EventInfo[] events = null;
  private String playerName = "";
  /**
   * Grows through addScore; load leaves it as it was.
   */
  private int score = 0;
  private int passScore = 0;
  private int goodEnding = 0;
  private int badEnding = 0;
  
  void load(int chapter)
  {
    String[] lines = BaseCanvas.readLines("/story" + chapter + ".txt");
    Vector nodeList = new Vector();
    Vector dialogList = new Vector();
    Vector levelList = new Vector();
    Vector eventList = new Vector();
    Vector parts = new Vector();
    DialogInfo dialog = null;
    LevelInfo level = null;
    for (int idx = 0; idx < lines.length; idx++)
    {
      String line = lines[idx];
      int space = line.indexOf(' ');
      // Lines without a space, blank ones included, are skipped, so every tag needs a value.
      if (space < 0) {
        continue;
      }
      String rest = line.substring(space + 1);
      // Only the first character counts, so name, pass, good and bad match n, p, g and b; unknown
      // tags are ignored.
      switch (line.charAt(0))
      {
      case 'n': 
        playerName = rest;
        break;
      case 'p': 
        passScore = Integer.parseInt(rest);
        break;
      case 'g': 
        goodEnding = Integer.parseInt(rest);
        break;
      case 'b': 
        badEnding = Integer.parseInt(rest);
        break;
      case 'N': 
      {
        // "N 1 0 2 0 3" gives area 1, returnNode 0, nextNode 2, mode 0 and modeArg 3; values over
        // 127 wrap when stored as bytes.
        readNumbers(rest, 5);
        NodeInfo node = new NodeInfo();
        node.area = (byte)values[0];
        node.returnNode = (byte)values[1];
        node.nextNode = (byte)values[2];
        node.mode = (byte)values[3];
        node.modeArg = (byte)values[4];
        nodeList.addElement(node);
        break;
      }
      case 'D': 
        readNumbers(rest, 2);
        dialog = new DialogInfo();
        dialog.nextMode = (byte)values[0];
        dialog.nextArg = (byte)values[1];
        dialogList.addElement(dialog);
        // A fresh list keeps this dialog's lines apart from the previous record's.
        parts = new Vector();
        break;
      case 'L': 
      {
        DialogLine said = new DialogLine();
        // "L 0 2 Hello there" gives speaker 0, animation 2 and the text "Hello there".
        said.text = readNumbers(rest, 2);
        said.speaker = (byte)values[0];
        said.animation = (byte)values[1];
        parts.addElement(said);
        // Rebuilt after each line so the array is complete whichever line comes last; an L needs a
        // D before it.
        parts.copyInto(dialog.lines = new DialogLine[parts.size()]);
        break;
      }
      case 'C': 
        level = new LevelInfo();
        level.title = readNumbers(rest, 2);
        level.nextMode = (byte)values[0];
        level.nextArg = (byte)values[1];
        levelList.addElement(level);
        parts = new Vector();
        break;
      case 'O': 
      {
        ChoiceInfo choice = new ChoiceInfo();
        // "O 10 0 1 Left" gives score 10, next mode 0, next argument 1 and the text "Left".
        choice.text = readNumbers(rest, 3);
        choice.score = values[0];
        choice.nextMode = (byte)values[1];
        choice.nextArg = (byte)values[2];
        parts.addElement(choice);
        parts.copyInto(level.choices = new ChoiceInfo[parts.size()]);
        break;
      }
      case 'E': 
      {
        readNumbers(rest, 7);
        EventInfo event = new EventInfo();
        event.displayType = (byte)values[0];
        event.winMode = (byte)values[1];
        event.winArg = (byte)values[2];
        event.winScore = values[3];
        event.failMode = (byte)values[4];
        event.failArg = (byte)values[5];
        event.failScore = values[6];
        eventList.addElement(event);
        break;
      }
      }
    }
    // Exactly sized arrays; an id is the record's position among its kind.
    nodeList.copyInto(nodes = new NodeInfo[nodeList.size()]);
    dialogList.copyInto(dialogs = new DialogInfo[dialogList.size()]);
    levelList.copyInto(levels = new LevelInfo[levelList.size()]);
    eventList.copyInto(events = new EventInfo[eventList.size()]);
  }
  
  /**
   * Reads count numbers from the front of text into values and gives the text after them.
   */
  private static String readNumbers(String text, int count)
  {
    for (int idx = 0; idx < count; idx++)
    {
      // Numbers are separated by single spaces; an empty piece makes parseInt throw.
      int space = text.indexOf(' ');
      if (space < 0) {
        space = text.length();
      }
      values[idx] = Integer.parseInt(text.substring(0, space));
      // min keeps the cut in range when the last number ends the text, leaving "".
      text = text.substring(Math.min(space + 1, text.length()));
    }
    return text;
  }
  
  NodeInfo getNode(int id)
  {
    return nodes[id];
  }
  
  DialogInfo getDialog(int id)
  {
    return dialogs[id];
  }
  
  LevelInfo getLevel(int id)
  {
    return levels[id];
  }
  
  EventInfo getEvent(int id)
  {
    return events[id];
  }
  
  void addScore(int points)
  {
    score += points;
  }
  
  int getScore()
  {
    return score;
  }
  
  int getPassScore()
  {
    return passScore;
  }
  
  int getGoodEnding()
  {
    return goodEnding;
  }
  
  int getBadEnding()
  {
    return badEnding;
  }
  
  String getPlayerName()
  {
    return playerName;
  }
  
  void release()
  {
    // The score and the chapter's name, pass score and endings stay.
    nodes = null;
    dialogs = null;
    levels = null;
    events = null;
  }
  
  static boolean pollNormalEffect()
  {
    // Read-and-clear: a raised flag answers true once.
    boolean raised = normalEffect;
    normalEffect = false;
    return raised;
  }
  
  static boolean pollPerfectEffect()
  {
    boolean raised = perfectEffect;
    perfectEffect = false;
    return raised;
  }
  
  static boolean pollMissEffect()
  {
    boolean raised = missEffect;
    missEffect = false;
    return raised;
  }
}
