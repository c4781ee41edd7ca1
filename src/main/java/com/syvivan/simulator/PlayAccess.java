/*
 * Keeps the sign-in gate's progress as one volatile Stage, so JavaScript-bridge threads read
 * allowed() consistently while other code moves it.
 */
package com.syvivan.simulator;

final class PlayAccess {
    private volatile Stage stage = Stage.IDLE;

    boolean allowed() {
        return stage == Stage.ALLOWED;
    }

    boolean busy() {
        return stage == Stage.INITIALIZING || stage == Stage.LOGIN || stage == Stage.CHECKING;
    }

    Stage stage() {
        return stage;
    }

    void move(Stage next) {
        stage = next;
    }

    void block() {
        stage = Stage.BLOCKED;
    }

    /**
     * Code 500 promotes to ALLOWED only from CHECKING, and otherwise returns false unchanged; any
     * other code blocks.
     */
    boolean compliance(int code) {
        if (code == 500) {
            if (stage != Stage.CHECKING) return false;
            stage = Stage.ALLOWED;
            return true;
        }
        stage = Stage.BLOCKED;
        return true;
    }

    enum Stage {
        IDLE,
        INITIALIZING,
        LOGIN,
        CHECKING,
        ALLOWED,
        BLOCKED
    }
}
