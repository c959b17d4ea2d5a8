/*
 * Tests CLIGetOpt.handleOpts against the private Options enum. One run parses a full command line
 * in-process and records, through a consumer, which options arrive and with which arguments. The
 * other launches a fresh JVM through this class's main with -h, because help calls System.exit and
 * would end the test runner. Options mixes flags with options that need an argument, and the
 * command line also carries a standard option and an ignored one.
 */
package gov.pelvovio.jem.internal.cli;

import com.google.common.base.Splitter;
import com.google.common.io.ByteStreams;

import gov.pelvovio.jem.internal.AllTests;

import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CLIGetOptTest {

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Fails the whole class early if CLIGetOpt and this test do not line up as
    // Tests.assertHasRequiredMethods requires.
    AllTests.assertHasRequiredMethods(CLIGetOpt.class, CLIGetOptTest.class);
  
  }

  /**
   * Runs {@link CLIGetOpt#handleOpts} on the arguments; testHandleOptsShortHelp starts it in a JVM
   * of its own, since help ends the process.
   */
  public static void main(String[] p_Args) {
    // The consumer does nothing, so only standard options have an effect here; with -h the call
    // never returns, because handleOpts exits with status 0.
    CLIGetOpt.handleOpts("app", p_Args, Options.class, e -> {});
  }

  @Test
  public void testHandleOpts() {
    // Expected argument values, plus one AtomicBoolean per option to record that it reached the
    // consumer. A lambda can only capture effectively final locals, so these mutable holders are
    // used instead of plain booleans.
    final String app = "app";
    final String inputFile = "C:\\Data\\nsrsm_v3_5_2.nc";
    final AtomicBoolean inputFileFlag = new AtomicBoolean(false);
    final String inputVariable = "globalmonitors";
    final AtomicBoolean inputVariableFlag = new AtomicBoolean(false);
    final AtomicBoolean enableDelaunayFlag = new AtomicBoolean(false);
    final AtomicBoolean enableIntersectionFlag = new AtomicBoolean(false);
    final String outputStage = "C:\\Data\\stage_out.nc";
    final AtomicBoolean outputStageFlag = new AtomicBoolean(false);
    final String outputDepth = "C:\\Data\\depth_out.nc";
    final AtomicBoolean outputDepthFlag = new AtomicBoolean(false);
    final AtomicBoolean compressStageFlag = new AtomicBoolean(false);
    final AtomicBoolean compressDepthFlag = new AtomicBoolean(false);
    final AtomicBoolean deleteStageAfterCompressFlag = new AtomicBoolean(false);
    final AtomicBoolean deleteDepthAFterCompressFlag = new AtomicBoolean(false);
    final String dateIndexRange = ":";
    final AtomicBoolean dateIndexFlag = new AtomicBoolean(false);
    // Splitting on single spaces means no value may contain a space. The line covers both argument
    // forms, "--opt value" and "--opt=value", the standard --headless, and -clearPersistedState, a
    // single-dash name from CLIIgnoreOption that handleOpts consumes without calling the consumer.
    String[] args = Splitter.on(' ').splitToList(String.format("-clearPersistedState --headless --input-file %s --input-variable=%s --enable-delaunay --enable-intersection --output-stage=%s --output-depth %s --compress-stage --compress-depth --delete-stage-after-compress --delete-depth-after-compress --date-index-range %s", inputFile, inputVariable, outputStage, outputDepth, dateIndexRange)).toArray(new String[0]);
    // The returned flag comes from --headless, while each Options entry comes back through the
    // consumer with its Optional argument.
    boolean headless = CLIGetOpt.handleOpts(app, args, Options.class, e -> {
      Options option = e.getKey();
      Optional<String> arg = e.getValue();
      switch (option) {
        case COMPRESS_DEPTH: {
          compressDepthFlag.set(true);
          break;
        }
        case COMPRESS_STAGE: {
          compressStageFlag.set(true);
          break;
        }
        case DATE_INDEX_RANGE: {
          dateIndexFlag.set(true);
          // An option that takes a value must receive exactly the text given after it; flag
          // options get an empty Optional, which these cases never read.
          Assert.assertEquals(dateIndexRange, arg.get());
          break;
        }
        case DELETE_DEPTH_AFTER_COMPRESS: {
          deleteDepthAFterCompressFlag.set(true);
          break;
        }
        case DELETE_STAGE_AFTER_COMPRESS: {
          deleteStageAfterCompressFlag.set(true);
          break;
        }
        case ENABLE_DELAUNAY: {
          enableDelaunayFlag.set(true);
          break;
        }
        case ENABLE_INTERSECTION: {
          enableIntersectionFlag.set(true);
          break;
        }
        case INPUT_FILE: {
          inputFileFlag.set(true);
          Assert.assertEquals(inputFile, arg.get());
          break;
        }
        case INPUT_VARIABLE: {
          inputVariableFlag.set(true);
          Assert.assertEquals(inputVariable, arg.get());
          break;
        }
        case OUTPUT_DEPTH: {
          outputDepthFlag.set(true);
          Assert.assertEquals(outputDepth, arg.get());
          break;
        }
        case OUTPUT_STAGE: {
          outputStageFlag.set(true);
          Assert.assertEquals(outputStage, arg.get());
          break;
        }
        // Any constant without a case here throws, so adding a constant to Options also needs a
        // case.
        default:
          throw new IllegalArgumentException(String.format("Unexpected: %s", option));
      }
    });
    Assert.assertTrue(headless);
    // Every flag must be set, so each constant of Options must appear in the parse at least once.
    Stream.of(compressDepthFlag, compressStageFlag, dateIndexFlag, deleteDepthAFterCompressFlag, deleteStageAfterCompressFlag, enableDelaunayFlag, enableIntersectionFlag, inputFileFlag, inputVariableFlag, outputDepthFlag, outputStageFlag).map(AtomicBoolean::get).forEach(Assert::assertTrue);
  }
  
  @Test
  public void testHandleOptsShortHelp() throws Exception {
    // Uses the running JVM's own java binary and class path, so the child process sees the same
    // classes as this test.
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), CLIGetOptTest.class.getName(), "-h")
        .redirectErrorStream(true).start();
    // Error output is merged into standard output, so the usage text is captured whichever stream
    // it goes to; reading to the end of the stream waits until the child closes it.
    String output = new String(ByteStreams.toByteArray(process.getInputStream()));
    // -h asks for help as --help does: usage, then exit status 0 rather than the error exit.
    Assert.assertEquals(output, 0, process.waitFor());
    // Expects the printed usage to list the standard help option.
    Assert.assertTrue(output, output.contains("--help"));
  }

  /**
   * handleOpts sorts these constants by natural (ordinal) order and numbers them after the
   * standard options. The default getName turns DATE_INDEX_RANGE into date-index-range, which is
   * the name matched on the command line.
   */
  private enum Options implements CLIOption<Options> {
    
    COMPRESS_DEPTH {
      
      @Override
      public String getDescription() {
        return "Zip output depth NetCDF file";
      }
    },
    
    COMPRESS_STAGE {
      
      @Override
      public String getDescription() {
        return "Zip output stage NetCDF file";
      }
    },
    
    DATE_INDEX_RANGE {
      
      @Override
      public Optional<String> getArgumentFormat() {
        // A present format makes the option take a required argument, here the ":" passed in
        // testHandleOpts.
        return Optional.of("#:#");
      }
      
      @Override
      public String getDescription() {
        return "Specify the indices to use, e.g. 0:5. Using a negative value will\t default to min or max";
      }
    },
    
    DELETE_DEPTH_AFTER_COMPRESS {
      
      @Override
      public String getDescription() {
        return "Delete depth NetCDF after zip. Requires --compress-depth";
      }
    },
    
    DELETE_STAGE_AFTER_COMPRESS {
      
      @Override
      public String getDescription() {
        return "Delete stage NetCDF after zip. Requires --compress-stage";
      }
    },
    
    ENABLE_DELAUNAY {
      
      @Override
      public String getDescription() {
        return "Use Delaunay triangulation";
      }
    },
    ENABLE_INTERSECTION {
      
      @Override
      public String getDescription() {
        return "Use 'require intersection' mode for polygons";
      }
    },
    INPUT_FILE {
      
      @Override
      public Optional<String> getArgumentFormat() {
        return Optional.of("file");
      }
      
      @Override
      public String getDescription() {
        return "Input RSM NetCDF file";
      }
    },
    INPUT_VARIABLE {
      
      @Override
      public Optional<String> getArgumentFormat() {
        return Optional.of("name");
      }
      
      @Override
      public String getDescription() {
        return "Input RSM NetCDF data variable name";
      }
    },
    OUTPUT_DEPTH {
      
      @Override
      public Optional<String> getArgumentFormat() {
        return Optional.of("file");
      }
      
      @Override
      public String getDescription() {
        return "Output depth NetCDF file";
      }
    },
    OUTPUT_STAGE {
      
      @Override
      public Optional<String> getArgumentFormat() {
        return Optional.of("file");
      }
      
      @Override
      public String getDescription() {
        return "Output stage NetCDF file";
      }
    };

    /**
     * Default for every constant that does not override it: no argument, so the option is a plain
     * flag.
     */
    @Override
    public Optional<String> getArgumentFormat() {
      return Optional.empty();
    }
  }
}
