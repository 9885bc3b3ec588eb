/*
 * Ranks candidate methods from preview screen classes so that one can be chosen as the confirm
 * entry point. score returns -1 for anything that does not use the crop list, lacks a class or
 * method name, is not in a class whose name contains AlbumPreviewUI or ImagePreviewUI, or is a
 * lifecycle callback. Otherwise it adds weights for the class kind, a void return, the parameter
 * count, an onClick name and a nested class. best returns the highest scorer above zero.
 */
package io.github.Fentatia.wechat.picker;

import java.util.List;

/**
 * Scores discovered confirm entry methods; {@link #best} picks the highest positive score.
 */
public final class ConfirmRanking {
    private ConfirmRanking() {}

    public static final class Target {
        public final String className;
        public final String methodName;
        public final int paramCount;
        public final String returnType;
        public final boolean usesCropList;

        public Target(String className, String methodName, int paramCount, String returnType,
                      boolean usesCropList) {
            this.className = className;
            this.methodName = methodName;
            this.paramCount = paramCount;
            this.returnType = returnType;
            this.usesCropList = usesCropList;
        }
    }

    public static int score(Target target) {
        if (target == null || !target.usesCropList || target.className == null
                || target.methodName == null) {
            return -1;
        }
        boolean album = target.className.contains("AlbumPreviewUI");
        boolean image = target.className.contains("ImagePreviewUI");
        if (!album && !image) {
            return -1;
        }
        if (isLifecycle(target.methodName)) {
            return -1;
        }

        // Worked example: an AlbumPreviewUI method returning "V" with no parameters scores
        // 40+20+50 = 110, and the same method in a class name containing "$" drops to 105. Exactly
        // two parameters leave the count weight unchanged, while three or more subtract 10.
        int score = album ? 40 : 15;
        if ("void".equals(target.returnType) || "V".equals(target.returnType)) score += 20;
        if (target.paramCount == 0) {
            score += 50;
        } else if (target.paramCount == 1) {
            score += 30;
        } else if (target.paramCount > 2) {
            score -= 10;
        }
        if ("onClick".equals(target.methodName)) score += 10;
        if (target.className.contains("$")) score -= 5;
        return score;
    }

    /**
     * Callback names listed here are rejected outright by score, however well they would otherwise
     * rank.
     */
    public static boolean isLifecycle(String methodName) {
        return "onCreate".equals(methodName)
                || "onActivityResult".equals(methodName)
                || "onResume".equals(methodName)
                || "onStart".equals(methodName)
                || "onPause".equals(methodName)
                || "onStop".equals(methodName)
                || "onDestroy".equals(methodName)
                || "onNewIntent".equals(methodName)
                || "onSaveInstanceState".equals(methodName)
                || "onRestoreInstanceState".equals(methodName)
                || "onActivityCreated".equals(methodName);
    }

    public static Target best(List<Target> targets) {
        if (targets == null) return null;
        Target best = null;
        // Starting at 0 means only positive scores can win, so a null list, or a list with no
        // candidate above zero, yields null. The strict > keeps the first of equally scored
        // targets.
        int bestScore = 0;
        for (Target target : targets) {
            int score = score(target);
            if (score > bestScore) {
                best = target;
                bestScore = score;
            }
        }
        return best;
    }
}
