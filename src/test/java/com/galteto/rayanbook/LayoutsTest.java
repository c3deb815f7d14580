package com.galteto.rayanbook;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private static final Pattern LAYOUT = Pattern.compile("R\\.layout\\.(\\w+)");
    // an id looked up, with the type it is cast to when there is one
    private static final Pattern LOOKUP = Pattern.compile("(?:\\((\\w+)\\)\\s*)?[\\w.()]*findViewById\\(R\\.id\\.(\\w+)\\)",
            Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Inflates every layout with the app theme, then checks each id a source file looks up: one
     * of the layouts that file names (any layout if it names none) holds it, as the type cast to.
     */
    @Test
    public void everyLayoutInflatesWithTheViewsItsCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        Map<String, View> layouts = new HashMap<>();
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            layouts.put(name, LayoutInflater.from(context).inflate(resource(context, name, "layout"), new FrameLayout(context), false));
        }
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
            sources = walk.filter(path -> path.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            String code = Files.readString(source);
            List<View> roots = new ArrayList<>();
            for (Matcher layout = LAYOUT.matcher(code); layout.find(); ) {
                roots.add(layouts.get(layout.group(1)));
            }
            if (roots.isEmpty())
                roots.addAll(layouts.values());
            // the readers look up the star of an IndexAdapter row in its click listener
            if (code.contains("new IndexAdapter("))
                roots.add(layouts.get("index_list_row"));
            for (Matcher lookup = LOOKUP.matcher(code); lookup.find(); ) {
                int id = resource(context, lookup.group(2), "id");
                String cast = lookup.group(1);
                assertTrue(source.getFileName() + " looks up " + lookup.group(0), roots.stream()
                        .map(root -> root.findViewById(id))
                        .anyMatch(view -> view != null && (cast == null || isA(view.getClass(), cast))));
            }
        }
    }

    private static int resource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static boolean isA(Class<?> type, String simpleName) {
        return type != null && (type.getSimpleName().equals(simpleName) || isA(type.getSuperclass(), simpleName));
    }
}
