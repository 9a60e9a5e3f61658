/*
 * Copies the app's default SharedPreferences into fields holding display options and a tactics
 * level, and reads all of them again whenever any preference changes. On every change it redraws
 * the parent view, notifies the TacticsSupport listeners only if the tactics level actually
 * changed, and shows or hides the captured-pieces view to match showCapturedPieces. The setters
 * change values in memory only, so the next preference change overwrites any field that reload
 * reads. useImageBackground is not read by reload, so its setter's value lasts.
 */
package tortanix.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

public class ChessGameSettings implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public enum TacticsLevel {
        EASY,
        NORMAL,
        HARD
    };
    
    /**
     * Null until setCapturedPiecesView is called; while it is null, preference changes leave
     * visibility alone.
     */
    private View capturedPiecesView;
    private boolean animateSelectedPiece = true;
    private boolean animateMove = true;
    private boolean showLegalMoves = true;
    private boolean showFilesRanks = false;
    private boolean useImageBackground = true;
    private boolean showLastMove = true;
    private boolean showCapturedPieces = true;
    private boolean gameEventToasts = true;
    private TacticsLevel tacticsLevel = TacticsLevel.EASY;
    /**
     * Plain list: adding the same listener twice makes it receive each notification twice.
     */
    private Collection<TacticsSupport> tacticsSupportListeners =
            new ArrayList<TacticsSupport>();

    private final View parent;
    
    /**
     * The object registers itself before parent is assigned; the first reload does not touch
     * parent, so this order does not matter for it.
     */
    public ChessGameSettings(Context context, View parent) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(this);
        reload(sp);
        this.parent = parent;
    }
    
    public void setCapturedPiecesView(View capturedPiecesView) {
        this.capturedPiecesView = capturedPiecesView;
    }

    public void addTacticsSupportListener(TacticsSupport listener) {
        assert listener != null;
        tacticsSupportListeners.add(listener);
    }
    
    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // The level is saved before reload so a change can be detected afterwards; a change to any
        // other key redraws but notifies no listener.
        TacticsLevel currentLevel = tacticsLevel;
        reload(sharedPreferences);
        parent.invalidate();
        if (currentLevel != tacticsLevel) {
            for (TacticsSupport listener : tacticsSupportListeners) {
                listener.onTacticsLevelChanged();
            }
        }
        // Hidden views use INVISIBLE, so they keep their layout space.
        if (!showCapturedPieces && capturedPiecesView != null) {
            capturedPiecesView.setVisibility(View.INVISIBLE);
        }
        else if (capturedPiecesView != null) {
            capturedPiecesView.setVisibility(View.VISIBLE);
        }
    }
    
    private void reload(SharedPreferences sp) {
        assert sp != null;
        // A missing key reads as "Easy"; any string other than the three names leaves the current
        // level as it was.
        String level = sp.getString("tactics_level", "Easy");
        if (level.equals("Easy")) {
            tacticsLevel = TacticsLevel.EASY;
        }
        else if (level.equals("Normal")) {
            tacticsLevel = TacticsLevel.NORMAL;
        }
        else if (level.equals("Hard")) { 
            tacticsLevel = TacticsLevel.HARD;
        }
        animateSelectedPiece = sp.getBoolean("animateSelectedPiece", true);
        // The preference key for animateMove is "animatePieceMove", not the field name.
        animateMove = sp.getBoolean("animatePieceMove", true);
        showLegalMoves = sp.getBoolean("showLegalMoves", true);
        showFilesRanks = sp.getBoolean("showFilesRanks", false);
        showLastMove = sp.getBoolean("showLastMove", true);
        showCapturedPieces = sp.getBoolean("showCapturedPieces", true);
        gameEventToasts = sp.getBoolean("gameEventToasts", true);
    }
    
    public boolean isGameEventToasts() {
        return gameEventToasts;
    }

    public boolean isShowLastMove() {
        return showLastMove;
    }

    public void setShowLastMove(boolean showLastMove) {
        this.showLastMove = showLastMove;
    }

    public boolean isAnimateSelectedPiece() {
        return animateSelectedPiece;
    }
    
    public void setAnimateSelectedPiece(boolean animateSelectedPiece) {
        this.animateSelectedPiece = animateSelectedPiece;
    }

    public boolean isAnimateMove() {
        return animateMove;
    }
    
    public void setAnimateMove(boolean animateMove) {
        this.animateMove = animateMove;
    }

    public boolean isShowLegalMoves() {
        return showLegalMoves;
    }
    
    public void setShowLegalMoves(boolean showLegalMoves) {
        this.showLegalMoves = showLegalMoves;
    }

    public boolean isShowFilesRanks() {
        return showFilesRanks;
    }
    
    public void setShowFilesRanks(boolean showFilesRanks) {
        this.showFilesRanks = showFilesRanks;
    }
    
    public boolean isUseImageBackground() {
        return useImageBackground;
    }
    
    public void setUseImageBackground(boolean useImageBackground) {
        this.useImageBackground = useImageBackground;
    }
    
    public TacticsLevel getTacticsLevel() {
        return tacticsLevel;
    }
}
