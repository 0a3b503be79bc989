package kr.or.valvivel.watc;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: Robolectric hosts App and MainActivity, then each line "method json" of
 * the file named by -Dstart.input is a bridge call from the page. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        System.out.println("loaded: " + app.shadowWebView().getLastLoadedUrl());
        String input = System.getProperty("start.input");
        if (input == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.trim().split("\\s+", 2);
            String data = parts.length > 1 ? parts[1] : "";
            System.out.println("> " + line.trim());
            System.out.println("< " + app.call(parts[0], data));
        }
    }
}
