/*
 * Makes a one-time, byte-verified backup of up to three preference files from a chosen game
 * folder. It runs from the command line with the folder as its only argument, or through a Swing
 * folder picker. save first proves the folder is the expected pack through a manifest, a bin
 * directory and options.txt. It then takes an exclusive file lock in a hidden store folder. Files
 * are copied into a staging directory, compared with their sources, and the directory is moved to
 * copia-v1 only after every check passes.
 */
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class GuardarControles {
  /**
   * Relative paths under the root that are mirrored at the same relative path in the backup; any
   * that is not a regular file is skipped.
   */
  private static final String[] FILES = {
    "options.txt",
    "mods/rei_minimap/option.txt",
    "mods/rei_minimap/keyconfig.txt"
  };

  // Resolves a relative path one segment at a time, refusing any symbolic link along the way.
  private static Path checked(Path root, String relative) throws IOException {
    Path current = root;
    // Iterating a Path yields its name elements, so for mods/rei_minimap/option.txt the paths
    // mods, mods/rei_minimap and the file are each tested.
    for (Path part : Paths.get(relative)) {
      current = current.resolve(part);
      if (Files.isSymbolicLink(current)) {
        throw new IOException("A pasta selecionada contém um link no caminho de preferências.");
      }
    }
    return current;
  }

  static String save(Path chosen) throws IOException {
    // toRealPath resolves links in the chosen folder itself and fails if it does not exist; only
    // the segments below it go through checked.
    Path root = chosen.toRealPath();
    Path manifest = checked(root, ".infinity-managed.json");
    // A missing manifest becomes an empty string, which matches neither pattern and so ends in the
    // folder-choice error.
    String manifestText = Files.isRegularFile(manifest)
        ? new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8)
        : "";

    // (?s) lets .* span line breaks, so each key/value pair may appear anywhere in the manifest
    // with any whitespace around the colon.
    if (!manifestText.matches("(?s).*\\\"pack\\\"\\s*:\\s*\\\"aedf2\\\".*")
        || !manifestText.matches("(?s).*\\\"minecraft\\\"\\s*:\\s*\\\"1\\.6\\.4\\\".*")
        || !Files.isDirectory(checked(root, "bin"))
        || !Files.isRegularFile(checked(root, "options.txt"))) {
      throw new IOException("Escolha a pasta de instalação do AEDF2 no Technic.");
    }

    Path store = checked(root, ".infinitycraft-preferencias");
    Files.createDirectories(store);
    // lock() blocks until this process holds an exclusive lock on the store's lock file, so every
    // check and copy below runs under it.
    try (FileChannel channel = FileChannel.open(
        checked(store, "lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock ignored = channel.lock()) {

      // Either marker file stops the run before anything is copied.
      if (Files.exists(checked(store, "aplicado-v1"))) {
        throw new IOException("Este perfil já concluiu a migração.");
      }
      if (Files.exists(checked(store, "copia-em-andamento-navegador-v1.json"))) {
        throw new IOException("Conclua a cópia em andamento pelo navegador.");
      }

      Path backup = checked(store, "copia-v1");
      // An existing backup is never overwritten; it is reported as preserved only while it still
      // holds options.txt.
      if (Files.exists(backup)) {
        if (!Files.isRegularFile(checked(backup, "options.txt"))) {
          throw new IOException("A primeira cópia existe sem options.txt. Confira a pasta antes de atualizar.");
        }
        return "Uma primeira cópia já existe e foi preservada.";
      }

      Path staging = Files.createTempDirectory(store, ".preparo-java-");
      int copied = 0;
      List<Path> temporaryFiles = new ArrayList<>();
      try {
        for (String relative : FILES) {
          Path source = checked(root, relative);
          if (!Files.isRegularFile(source)) {
            continue;
          }
          Path temporary = checked(staging, relative);
          Files.createDirectories(temporary.getParent());
          Files.copy(source, temporary);
          temporaryFiles.add(temporary);
          copied++;
          // Comparing right after each copy catches a file that was rewritten while it was being
          // copied.
          if (!Arrays.equals(Files.readAllBytes(source), Files.readAllBytes(temporary))) {
            throw new IOException("O jogo alterou as preferências. Feche o jogo e o Technic antes de continuar.");
          }
        }
        // A second pass rereads every source after all the copies, which catches a change to an
        // earlier file, such as options.txt, made while a later file was being copied.
        for (String relative : FILES) {
          Path staged = checked(staging, relative);
          if (Files.isRegularFile(staged)
              && !Arrays.equals(Files.readAllBytes(staged),
                  Files.readAllBytes(checked(root, relative)))) {
            throw new IOException("O perfil mudou durante a cópia.");
          }
        }
        Files.move(staging, backup);
        return copied + " arquivo(s) guardado(s) e conferido(s) em " + backup;
      } finally {
        // After a successful move, staging no longer exists, so this runs only on failure. Files
        // go first, then directories from deepest up, because deleteIfExists fails on a non-empty
        // directory.
        if (Files.exists(staging)) {
          for (Path item : temporaryFiles) {
            Files.deleteIfExists(item);
          }
          Files.deleteIfExists(staging.resolve("mods/rei_minimap"));
          Files.deleteIfExists(staging.resolve("mods"));
          Files.deleteIfExists(staging);
        }
      }
    }
  }

  /**
   * One argument saves that folder and prints the result, no argument with a display opens the
   * picker, and anything else throws.
   */
  public static void main(String[] arguments) throws Exception {
    if (arguments.length == 1) {
      System.out.println(save(Paths.get(arguments[0])));
      return;
    }
    if (arguments.length == 0 && !GraphicsEnvironment.isHeadless()) {
      // The picker and save run on the Swing event thread, where an IOException message is shown
      // in an error dialog.
      SwingUtilities.invokeLater(() -> {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Escolher a pasta do AEDF2 no Technic");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        if (chooser.showDialog(null, "Guardar preferências") != JFileChooser.APPROVE_OPTION) {
          return;
        }
        try {
          JOptionPane.showMessageDialog(null, save(chooser.getSelectedFile().toPath()),
              "InfinityCraft · Controles", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException error) {
          JOptionPane.showMessageDialog(null, error.getMessage(),
              "InfinityCraft · Controles", JOptionPane.ERROR_MESSAGE);
        }
      });
      return;
    }
    throw new IllegalArgumentException("Escolha uma pasta do AEDF2.");
  }
}
