/* Заглушка API Velocity: только то, что вызывают CloudMotd и консольный прокси ConsoleProxy. Не настоящий Velocity. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/** Вход игрока; отказ выкидывает его с текстом причины. */
public final class LoginEvent implements ResultedEvent {
    private final Player player;
    private ComponentResult result = ComponentResult.allowed();

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public ComponentResult getResult() {
        return result;
    }

    public void setResult(ComponentResult result) {
        this.result = result;
    }
}
