/*
 * Stores a problem's solution as a tree of nodes. Each node holds one or more moves, any of which
 * leads to the same continuation in nextMoves, and ChessProblemTracker treats a list of nodes as
 * the moves playable at one point. toString prints the tree with four extra spaces per level.
 * Equality and hashing compare the whole structure recursively.
 */
package tortenor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SolutionTree implements Serializable {
    /**
     * The field is final but the list stays mutable; ChessProblemTracker adds a root node to it
     * when it is empty.
     */
    public final List<SolutionTreeNode> nodes = new ArrayList<SolutionTreeNode>();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (SolutionTreeNode node : nodes) {
            node.toString(builder, 0);
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SolutionTree that = (SolutionTree) o;

        if (nodes != null ? !nodes.equals(that.nodes) : that.nodes != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return nodes != null ? nodes.hashCode() : 0;
    }

    public static class SolutionTreeNode implements Serializable {
        public final List<SolutionMove> moves;
        public final List<SolutionTreeNode> nextMoves;

        public SolutionTreeNode(SolutionMove move) {
            this.moves = new ArrayList<>();
            moves.add(move);
            this.nextMoves = new ArrayList<>();
        }

        /**
         * Keeps the caller's list itself, so later changes to that list show up in the node.
         */
        public SolutionTreeNode(List<SolutionMove> moves) {
            this.moves = moves;
            this.nextMoves = new ArrayList<>();
        }

        /**
         * Example: a root with moves e4 and d4 whose child holds Nf3 prints "e4/d4/" and then "
         * Nf3/" on the next line.
         */
        void toString(StringBuilder builder, int tab) {
            assert (builder != null);
            for (int i = 0; i < tab; i++) {
                builder.append(' ');
            }
            for (SolutionMove move : moves) {
                builder.append(move.toString()).append("/");
            }
            builder.append('\n');
            for (SolutionTreeNode node : nextMoves) {
                node.toString(builder, tab + 4);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SolutionTreeNode that = (SolutionTreeNode) o;

            // Compares moves and, recursively, every child subtree, so equal nodes need identical
            // structure and move order.
            if (moves != null ? !moves.equals(that.moves) : that.moves != null) return false;
            if (nextMoves != null ? !nextMoves.equals(that.nextMoves) : that.nextMoves != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = moves != null ? moves.hashCode() : 0;
            result = 31 * result + (nextMoves != null ? nextMoves.hashCode() : 0);
            return result;
        }
    }

    /**
     * One move as PGN text plus the colour that plays it; equality needs both to match.
     */
    public static class SolutionMove implements Serializable {
        public final String move;
        public final ChessConstants.Color color;

        public SolutionMove(String move, ChessConstants.Color color) {
            this.move = move;
            this.color = color;
        }

        @Override
        public String toString() {
            // Only the move text, which is what the tree printout shows.
            return move;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SolutionMove that = (SolutionMove) o;

            if (color != that.color) return false;
            if (move != null ? !move.equals(that.move) : that.move != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = move != null ? move.hashCode() : 0;
            result = 31 * result + (color != null ? color.hashCode() : 0);
            return result;
        }
    }
}
