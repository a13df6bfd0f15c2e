/*
 * Tests for GuardarControles.main, which copies a profile's preference files into
 * .infinitycraft-preferencias/copia-v1 under the profile's real path. Each test builds a profile
 * in a temporary folder with profile and runs the program in one of two ways. With a folder
 * argument, run captures the printed result and refusal captures an IOException message. With no
 * argument, shown finds the chooser and result dialogs. Expected paths come from store, so they
 * match what the program reports.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuardarControlesTest {
  /**
   * The accepted manifest; the folder check swaps its pack or minecraft value to get a refusal.
   */
  private static final String MANIFEST = "{\"pack\": \"aedf2\", \"minecraft\": \"1.6.4\"}";
  /**
   * The three preference paths; success needs each copied byte for byte and the count 3 in the
   * message.
   */
  private static final String[] FILES = {
    "options.txt",
    "mods/rei_minimap/option.txt",
    "mods/rei_minimap/keyconfig.txt"
  };

  @TempDir
  Path root;

  /**
   * Each file gets its own path in its content, so a copy mix-up would fail the byte comparisons.
   * Calling this again on the same root rewrites the manifest and recreates bin, which lets one
   * test restore a condition before removing another.
   */
  private void profile(String manifest, String... files) throws IOException {
    Files.write(root.resolve(".infinity-managed.json"), manifest.getBytes(StandardCharsets.UTF_8));
    Files.createDirectories(root.resolve("bin"));
    for (String file : files) {
      Path path = root.resolve(file);
      Files.createDirectories(path.getParent());
      Files.write(path, ("preferência " + file).getBytes(StandardCharsets.UTF_8));
    }
  }

  private Path store() throws IOException {
    // toRealPath resolves links in the temporary folder's path, so expected messages match the
    // printed location.
    return root.toRealPath().resolve(".infinitycraft-preferencias");
  }

  /**
   * The finally block restores System.out even when main throws, so assertThrows still sees the
   * exception and later output is not captured.
   */
  private static String run(String... arguments) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      GuardarControles.main(arguments);
    } finally {
      System.setOut(out);
    }
    return new String(printed.toByteArray(), StandardCharsets.UTF_8).trim();
  }

  private String refusal() {
    return assertThrows(IOException.class, () -> run(root.toString())).getMessage();
  }

  @Test
  void commandLineSavesTheFirstCopyAndPreservesIt() throws Exception {
    profile(MANIFEST, FILES);
    Path copy = store().resolve("copia-v1");
    assertEquals("3 arquivo(s) guardado(s) e conferido(s) em " + copy, run(root.toString()));
    for (String file : FILES) {
      assertArrayEquals(Files.readAllBytes(root.resolve(file)), Files.readAllBytes(copy.resolve(file)));
    }
    // The second run must keep the first copy: changing options.txt afterwards must not reach
    // copia-v1.
    byte[] saved = Files.readAllBytes(copy.resolve("options.txt"));
    Files.write(root.resolve("options.txt"), "mudou".getBytes(StandardCharsets.UTF_8));
    assertEquals("Uma primeira cópia já existe e foi preservada.", run(root.toString()));
    assertArrayEquals(saved, Files.readAllBytes(copy.resolve("options.txt")));
  }

  @Test
  void windowSavesTheChosenFolderAndShowsTheResult() throws Exception {
    profile(MANIFEST, FILES);
    // main must return while the chooser is still pending, so the test finds it with shown.
    GuardarControles.main(new String[0]);
    JFileChooser chooser = shown(JFileChooser.class);
    // Swing components are changed on the event thread; invokeAndWait blocks until approval has
    // been handled.
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(root.toFile());
      chooser.approveSelection();
    });
    JOptionPane message = shown(JOptionPane.class);
    assertEquals("3 arquivo(s) guardado(s) e conferido(s) em " + store().resolve("copia-v1"),
        message.getMessage());
    // Closing the result dialog keeps it from being found by a later search.
    SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
  }

  /**
   * Polls up to 100 times, 100 ms apart (about 10 seconds), for a showing dialog whose first
   * content component has the requested type.
   */
  private static <T> T shown(Class<T> type) throws InterruptedException {
    for (int tries = 0; tries < 100; tries++) {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          Container content = ((JDialog) window).getContentPane();
          if (content.getComponentCount() > 0 && type.isInstance(content.getComponent(0))) {
            return type.cast(content.getComponent(0));
          }
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Nenhuma janela com " + type.getSimpleName());
  }

  @Test
  void folderCheckRefusesEachMissingCondition() throws Exception {
    String refusal = "Escolha a pasta de instalação do AEDF2 no Technic.";
    profile(MANIFEST, "options.txt");
    // Each block removes one condition (manifest, matching pack, matching version, bin,
    // options.txt), and every case must produce the same refusal.
    Files.delete(root.resolve(".infinity-managed.json"));
    assertEquals(refusal, refusal());
    for (String manifest : new String[] {"{\"pack\": \"outro\", \"minecraft\": \"1.6.4\"}",
        "{\"pack\": \"aedf2\", \"minecraft\": \"1.7.10\"}"}) {
      profile(manifest);
      assertEquals(refusal, refusal());
    }
    profile(MANIFEST);
    Files.delete(root.resolve("bin"));
    assertEquals(refusal, refusal());
    profile(MANIFEST);
    Files.delete(root.resolve("options.txt"));
    assertEquals(refusal, refusal());
  }

  @Test
  void linkInProfileIsRefusedAndStagingRemoved() throws Exception {
    profile(MANIFEST, "options.txt", "mods/rei_minimap/option.txt", "alvo.txt");
    Files.createSymbolicLink(root.resolve("mods/rei_minimap/keyconfig.txt"), root.resolve("alvo.txt"));
    assertEquals("A pasta selecionada contém um link no caminho de preferências.", refusal());
    // After the refusal, only the lock entry may remain in the store; no partial copy may be left.
    assertArrayEquals(new String[] {"lock"}, store().toFile().list());
  }

  @Test
  void markersStopTheCopy() throws Exception {
    profile(MANIFEST, "options.txt");
    Path store = Files.createDirectories(store());
    // The browser marker alone causes a refusal; adding aplicado-v1 then changes the message, and
    // neither case may create copia-v1.
    Files.createFile(store.resolve("copia-em-andamento-navegador-v1.json"));
    assertEquals("Conclua a cópia em andamento pelo navegador.", refusal());
    Files.createFile(store.resolve("aplicado-v1"));
    assertEquals("Este perfil já concluiu a migração.", refusal());
    assertFalse(Files.exists(store.resolve("copia-v1")));
  }

  @Test
  void existingCopyWithoutOptionsIsReportedAndLeftAlone() throws Exception {
    profile(MANIFEST, "options.txt");
    Path copy = Files.createDirectories(store().resolve("copia-v1"));
    assertEquals("A primeira cópia existe sem options.txt. Confira a pasta antes de atualizar.", refusal());
    // The empty existing copy must be reported and must not be filled.
    assertArrayEquals(new String[0], copy.toFile().list());
  }

  @Test
  void missingOptionalFilesAreSkippedAndNotCounted() throws Exception {
    // With option.txt missing, the count drops to 2 and no file is created in its place.
    profile(MANIFEST, "options.txt", "mods/rei_minimap/keyconfig.txt");
    Path copy = store().resolve("copia-v1");
    assertEquals("2 arquivo(s) guardado(s) e conferido(s) em " + copy, run(root.toString()));
    assertFalse(Files.exists(copy.resolve("mods/rei_minimap/option.txt")));
  }

  @Test
  void twoArgumentsAreRefused() {
    // More than one argument is rejected with IllegalArgumentException, not IOException.
    assertEquals("Escolha uma pasta do AEDF2.",
        assertThrows(IllegalArgumentException.class, () -> run("a", "b")).getMessage());
  }
}
