// Stand-in for the Paper server API: a boss bar shown to players. Each change in what it shows is
// printed once.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();
    private String shown = "";

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        show();
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        this.color = color;
        show();
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
        show();
    }

    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    public void addPlayer(Player player) {
        // Adding the same player twice lists them twice here; Paper keeps each player once.
        players.add(player);
        show();
    }

    public void removeAll() {
        players.clear();
        show();
    }

    private void show() {
        List<String> names = new ArrayList<>();
        players.forEach(player -> names.add(player.getName()));
        String line = String.format(Locale.ROOT, "boss bar %s %s %s %.2f", names, title, color, progress);
        if (!line.equals(shown)) {
            shown = line;
            Bukkit.getServer().log(line);
        }
    }
}
