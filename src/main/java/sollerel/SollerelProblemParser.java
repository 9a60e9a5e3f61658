/*
 * Turns one YAML problem record into a ChessProblem. The constructor reads the id, stipulation,
 * piece lists and solution text, and builds a ChessGame. When the stipulation is above one it also
 * fills a SolutionTree through parseSolution and the recursive parseMoves, with yacpPgn2Normal
 * rewriting each move. A record whose id is in the caller's ignore list, or whose stipulation
 * starts with "h", leaves every field empty, so getProblem returns null for it. The tree's root is
 * White's key move; below it, nodes alternate between a node of Black replies and a node of
 * White's answer.
 */
package sollerel;

import tortenor.ChessConstants;
import tortenor.ChessGame;
import tortenor.ChessProblem;
import tortenor.ChessProblemParser;
import tortenor.SolutionTree;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class SollerelProblemParser implements ChessProblemParser {
  private static final Logger logger = LoggerFactory.getLogger(SollerelProblemParser.class);

  private String authors;
  private String date;

  /**
   * Read directly by SollerelReader; it is null whenever the record is skipped, and that is what
   * makes getProblem return null.
   */
  public Integer id;
  private final String source;
  private final int stipulation;
  private final String solutionString;
  private final SolutionTree solution;
  private final ChessGame game;

  /**
   * Passes a fresh, empty ignore list, so only the "h" stipulation check can skip the record.
   */
  public SollerelProblemParser(String problem) throws Exception {
    this(new HashSet<Integer>(), problem);
  }

  public SollerelProblemParser(Set<Integer> ignoreList, String problem) throws Exception {
    assert problem != null;
    assert problem.length() > 0;
    assert ignoreList != null;

    Yaml yaml = new Yaml(new SafeConstructor());
    Map<String, Object> data = (Map<String, Object>) yaml.load(problem);
    assert data != null;

    id = (Integer) data.get("id");
    // A skipped record sets every final field to null or zero; getProblem then returns null and
    // the reader moves on to the next record.
    if (ignoreList.contains(id)) {
      id = null;
      source = null;
      stipulation = 0;
      solutionString = null;
      solution = null;
      game = null;
      return;
    }

    String s = (String) data.get("stipulation");
    if (s == null) throw new IllegalArgumentException("Invalid format for sollerel problem (stipulation)");
    // The id is also added to the caller's ignore list, so a later record with the same id stops
    // at the check above.
    if (s.startsWith("h")) {
      ignoreList.add(id);
      id = null;
      source = null;
      stipulation = 0;
      solutionString = null;
      solution = null;
      game = null;
      return;
    }
    // Mate in n is written "#n", so "#2" becomes 2 here; any other non-numeric text makes parseInt
    // throw.
    if (s.startsWith("#")) {
      s = s.substring(1);
    }
    stipulation = Integer.parseInt(s);

    Map<String, Object> position = (Map<String, Object>) data.get("algebraic");
    if (position == null) throw new IllegalArgumentException("Invalid format for sollerel problem (algebraic)");
    ArrayList<String> white = (ArrayList<String>) position.get("white");
    ArrayList<String> black = (ArrayList<String>) position.get("black");
    if (white == null) throw new IllegalArgumentException("Invalid format for sollerel problem (white)");
    if (black == null) throw new IllegalArgumentException("Invalid format for sollerel problem (black)");
    game = new ChessGame(white, black);
    game.setValidatePieceCapture(false);

    solution = new SolutionTree();
    // A one-mover gets no tree: the solution stays an empty SolutionTree and solutionString stays
    // null.
    if (stipulation > 1) {
      String str = (String) data.get("solution");
      if (str == null) throw new IllegalArgumentException("Invalid format for sollerel problem (solution)");
      str = str.trim();
      // Removes one closing quote and then one opening quote, so "1.Qh5 ..." wrapped in quotes
      // loses only those two; quotes elsewhere stay.
      int p = str.lastIndexOf('"');
      if (p == str.length() - 1) str = str.substring(0, p);
      if (str.indexOf('"') == 0) str = str.substring(1, str.length());
      solutionString = str;
      parseSolution();
    } else {
      solutionString = null;
    }

    // String concatenation turns a missing source into the text "null" rather than a null
    // reference.
    source = "" + data.get("source");
  }

  public String getSource() {
    return source;
  }

  /**
   * Reads the solution line by line, and a blank line clears what was collected, so only the block
   * after the last blank line is used. That block's first line must give White's key move after
   * "1.", taken up to the first space; this move becomes the tree's root. The remaining lines hold
   * Black's replies and go to parseMoves at move 1.
   */
  private void parseSolution() throws Exception {
    BufferedReader reader = new BufferedReader(new StringReader(solutionString.trim()));
    List<String> solutionLines = new ArrayList<String>();
    try {
      while (true) {
        String line = reader.readLine();
        if (line == null) break;
        if (line.trim().length() == 0) solutionLines.clear();
        else {
          solutionLines.add(line);
        }
      }

      if (solutionLines.size() == 0) throw new IllegalArgumentException("Invalid format for sollerel problem (solution details)");
    }
    finally {
      try {
        reader.close();
      } catch(Exception e) {}
    }

    String firstLine = solutionLines.get(0).trim();
    if (!firstLine.startsWith("1.")) throw new IllegalArgumentException("Invalid format for sollerel problem (solution first line) " + firstLine);
    firstLine = firstLine.substring(2).trim();

    int firstMoveEnd = firstLine.indexOf(" ");
    if (firstMoveEnd == -1) firstMoveEnd = firstLine.length();
    String move = yacpPgn2Normal(firstLine.substring(0, firstMoveEnd));
    SolutionTree.SolutionTreeNode firstMoveNode = new SolutionTree.SolutionTreeNode(new SolutionTree.SolutionMove(move, ChessConstants.Color.WHITE));
    solution.nodes.add(firstMoveNode);

    parseMoves(1, firstMoveNode, solutionLines.subList(1, solutionLines.size()));
  }

  /**
   * Attaches the replies for move number moveCnt under parentNode. A line "n... black n+1.white"
   * adds a black node, with slash-separated alternatives sharing one node, and under it White's
   * answer, which becomes prevMoveNode. A line numbered n+1 starts a nested block under the latest
   * white answer, and a line numbered n-1 ends this level. For example, at moveCnt 1 the line
   * "1... Kd5 2.Qe4#" adds the black node Kd5 with the white child Qe4#.
   */
  private void parseMoves(int moveCnt, SolutionTree.SolutionTreeNode parentNode, List<String> solutionLines) {
    assert solutionLines != null;
    assert parentNode != null;
    assert moveCnt > 0;

    int i = 0;
    SolutionTree.SolutionTreeNode prevMoveNode = null;
    for (String nextMoves : solutionLines) {
      nextMoves = nextMoves.trim();

      // i is now the 1-based position of this line, so subList(i - 1, ...) below starts at this
      // very line.
      ++i;

      if (nextMoves.startsWith((moveCnt - 1) + "...") || nextMoves.startsWith((moveCnt - 1) + ". ..."))
        // end of variant
        return;
      else if (nextMoves.startsWith((moveCnt + 1) + "...") || nextMoves.startsWith((moveCnt + 1) + ". ...")) {
        if (prevMoveNode == null)
          throw new IllegalStateException("Parent move not found");
        // The first line of a deeper block parses the whole block; its later lines are skipped.
        if (prevMoveNode.nextMoves.isEmpty())
          parseMoves(moveCnt + 1, prevMoveNode, solutionLines.subList(i - 1, solutionLines.size()));
      } else if (!nextMoves.startsWith(moveCnt + "...") && !nextMoves.startsWith(moveCnt + ". ..."))
        throw new IllegalArgumentException(String.format("Invalid format for sollerel problem '%d' (solution subsequent lines) - '%s'", id, nextMoves));
      else {
        // The fixed lengths 4 and 6 match the prefixes "1..." and "1. ..." for a one-digit move
        // number.
        if (nextMoves.startsWith(moveCnt + "...")) nextMoves = nextMoves.substring(4);
        else if (nextMoves.startsWith(moveCnt + ". ...")) nextMoves = nextMoves.substring(6);
        nextMoves = nextMoves.trim();

        // When the text has a space, Black's move ends at the first space, "[" or "(", whichever
        // comes earliest.
        int end = nextMoves.indexOf(" ");
        int end2 = nextMoves.indexOf("[");
        if (end2 != -1) {
          end = Math.min(end, end2);
        }
        end2 = nextMoves.indexOf("(");
        if (end2 != -1) {
          end = Math.min(end2, end);
        }



        String move = nextMoves.substring(0, end);
        SolutionTree.SolutionTreeNode blackNode;
        List<SolutionTree.SolutionMove> moves = new ArrayList<SolutionTree.SolutionMove>();
        if (move.indexOf('/') != -1) {
          for (String m : move.split("/"))
            moves.add(new SolutionTree.SolutionMove(yacpPgn2Normal(m), ChessConstants.Color.BLACK));
        } else {
          moves.add(new SolutionTree.SolutionMove(yacpPgn2Normal(move), ChessConstants.Color.BLACK));
        }
        blackNode = new SolutionTree.SolutionTreeNode(moves);
        parentNode.nextMoves.add(blackNode);

        // White's next move
        int end1 = nextMoves.indexOf((moveCnt + 1) + ".");
        if (end1 == -1) throw new IllegalStateException("My next move not found");

        // The answer ends at the last "[" or "(" on the line, whichever is earlier. It runs to the
        // line end when neither is present or when that mark comes before the move starts.
        int terminator = nextMoves.lastIndexOf("[");
        if (terminator < 0) terminator = nextMoves.length();

        int terminator2 = nextMoves.lastIndexOf("(");
        if (terminator2 != -1) terminator = Math.min(terminator, terminator2);

        int whiteMoveStart = end1 + 2;
        if (whiteMoveStart >= nextMoves.length()) throw new IllegalStateException("Move format");
        if (terminator < end1 + 2)
          terminator = nextMoves.length();
        move = nextMoves.substring(end1 + 2, terminator).trim();
        if (move.length() == 0) throw new IllegalStateException("White's next move not found");
        if (move.indexOf('/') != -1) {
          List<SolutionTree.SolutionMove> moves2 = new ArrayList<SolutionTree.SolutionMove>();
          for (String m : move.split("/"))
            moves2.add(new SolutionTree.SolutionMove(yacpPgn2Normal(m), ChessConstants.Color.WHITE));
          prevMoveNode = new SolutionTree.SolutionTreeNode(moves2);
          blackNode.nextMoves.add(prevMoveNode);
        } else {
          prevMoveNode = new SolutionTree.SolutionTreeNode(new SolutionTree.SolutionMove(yacpPgn2Normal(move), ChessConstants.Color.WHITE));
          blackNode.nextMoves.add(prevMoveNode);
        }
      }
    }
  }

  /**
   * Converts notation: turns the capture mark ":" into "x", drops anything from "[" on, and turns
   * a leading "S" into "N", so "Sd5:e7" becomes "Nd5xe7". A trailing promotion letter gets "=",
   * so "d8Q#" becomes "d8=Q#".
   */
  private String yacpPgn2Normal(String pgn) {
    assert pgn != null;

    if (pgn.length() == 0) throw new IllegalArgumentException("Empty pgn for problem " + id);
    String editedPgn = pgn.replace(":", "x");
    // lastPos points at the last character. One trailing "#" or "!" is stepped over only for the
    // promotion test and stays in the result.
    int lastPos = editedPgn.length() - 1;
    // checkmate or annotation symbol
    if (editedPgn.charAt(lastPos) == '#' || editedPgn.charAt(lastPos) == '!')
      lastPos--;
    // promotion piece symbols (e.g., d8Q#)
    if (editedPgn.charAt(lastPos) == 'Q' || editedPgn.charAt(lastPos) == 'R' || editedPgn.charAt(lastPos) == 'B' || editedPgn.charAt(lastPos) == 'N')
      editedPgn = editedPgn.substring(0, lastPos) + '=' + editedPgn.substring(lastPos, editedPgn.length());

    // strip bracketed annotations
    lastPos = editedPgn.indexOf("[");
    // This runs after the promotion test, so that test saw the last character of the whole text,
    // annotation included.
    if (lastPos != -1)
      editedPgn = editedPgn.substring(0, lastPos);

    // Only a leading S is rewritten; an S anywhere else in the move is kept as it is.
    switch (pgn.charAt(0)) {
      case 'S':
        editedPgn = 'N' + editedPgn.substring(1);
        break;
    }

    return editedPgn;
  }

  public int getStipulation() {
    return stipulation;
  }

  public ChessGame getGame() {
    return game;
  }

  public SolutionTree getSolution() {
    return solution;
  }

  @Override
  public ChessProblem getProblem() {
    // Returns null for skipped records; otherwise the id becomes a string and the board is passed
    // as FEN, with White to move.
    return id == null ? null : new ChessProblem("" + id, game.toFEN(), solution, ChessConstants.Color.WHITE, stipulation);
  }
}
