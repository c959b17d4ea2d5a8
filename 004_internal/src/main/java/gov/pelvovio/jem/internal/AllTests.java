/*
 * JUnit 4 suite that runs the listed test classes of this bundle in one pass, and holds a helper
 * that each test class calls from its own setup. The helper first sets up log4j console logging,
 * so a test class run on its own still logs. It then checks the class under test against its test
 * class through Tests.assertHasRequiredMethods. Any setup error or NoSuchMethodException becomes a
 * test failure.
 */
package gov.pelvovio.jem.internal;

import gov.pelvovio.jem.internal.cli.CLIGetOptTest;
import gov.pelvovio.jem.internal.cli.CLIIgnoreOptionTest;
import gov.pelvovio.jem.internal.cli.CLIOptionTest;
import gov.pelvovio.jem.internal.cli.CLIStandardOptionTest;
import gov.pelvovio.jem.internal.cli.CLIUsageTest;
import gov.pelvovio.jem.internal.collect.Collectors2Test;
import gov.pelvovio.jem.internal.collect.FluentIterablesTest;
import gov.pelvovio.jem.internal.collect.Lists2Test;
import gov.pelvovio.jem.internal.collect.Multisets2Test;
import gov.pelvovio.jem.internal.collect.Sets2Test;
import gov.pelvovio.jem.internal.collect.StreamsTest;
import gov.pelvovio.jem.internal.collect.StructuredSelectionIterableTest;
import gov.pelvovio.jem.internal.conf.ConfigImplTest;
import gov.pelvovio.jem.internal.constants.AlignTest;
import gov.pelvovio.jem.internal.events.classes.EventsTest;
import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenableTest;
import gov.pelvovio.jem.internal.io.FileUtilTest;
import gov.pelvovio.jem.internal.io.UnzipTest;
import gov.pelvovio.jem.internal.io.ZipTest;
import gov.pelvovio.jem.internal.manager.ManagerHandlerFactoryTest;
import gov.pelvovio.jem.internal.model.classes.AbstractModelTest;
import gov.pelvovio.jem.internal.numbers.BinaryOperatorTest;
import gov.pelvovio.jem.internal.numbers.NumbersTest;
import gov.pelvovio.jem.internal.numbers.SpacedPointsTest;
import gov.pelvovio.jem.internal.numbers.ValueAggregationMethodTest;
import gov.pelvovio.jem.internal.preferences.ColorPreferenceTest;
import gov.pelvovio.jem.internal.preferences.PreferenceTest;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenterTest;
import gov.pelvovio.jem.internal.processor.AbstractProcessorTest;
import gov.pelvovio.jem.internal.processor.FuturesTest;
import gov.pelvovio.jem.internal.processor.JobCompleteListenerTest;
import gov.pelvovio.jem.internal.processor.JobCompletionTypeListenerTest;
import gov.pelvovio.jem.internal.test.Tests;
import gov.pelvovio.jem.internal.util.JobStateTest;
import gov.pelvovio.jem.internal.util.LoggingTest;
import gov.pelvovio.jem.internal.util.PropertiesTest;
import gov.pelvovio.jem.internal.util.SchedulingRuleTest;
import gov.pelvovio.jem.internal.view.classes.tables.CheckboxDataTest;
import gov.pelvovio.jem.internal.xml.ParamIOTest;
import gov.pelvovio.jem.internal.xml.XMLDataTest;
import gov.pelvovio.jem.internal.xml.XMLUtilTest;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The Suite runner executes the classes below in the order listed, and runs setUpBeforeClass once
 * before the first of them.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
  SpacedPointsTest.class,
  ValueAggregationMethodTest.class,
  NumbersTest.class,
  BinaryOperatorTest.class,
  AlignTest.class,
  JobStateTest.class,
  StructuredSelectionIterableTest.class,
  SchedulingRuleTest.class,
  Collectors2Test.class,
  FluentIterablesTest.class,
  Lists2Test.class,
  Multisets2Test.class,
  Sets2Test.class,
  StreamsTest.class,
  ConfigImplTest.class,
  EventsTest.class,
  PropertyChangeListenableTest.class,
  UnzipTest.class,
  ZipTest.class,
  FileUtilTest.class,
  XMLUtilTest.class,
  XMLDataTest.class,
  ParamIOTest.class,
  PropertiesTest.class,
  LoggingTest.class,
  CheckboxDataTest.class,
  FuturesTest.class,
  JobCompleteListenerTest.class,
  JobCompletionTypeListenerTest.class,
  AbstractModelTest.class,
  AbstractPresenterTest.class,
  AbstractProcessorTest.class,
  ManagerHandlerFactoryTest.class,
  PreferenceTest.class,
  ColorPreferenceTest.class,
  CLIOptionTest.class,
  CLIIgnoreOptionTest.class,
  CLIStandardOptionTest.class,
  CLIUsageTest.class,
  CLIGetOptTest.class,
})
public class AllTests {

  // Called from the @BeforeClass methods of test classes, so a failure here stops every test of
  // that class rather than one. p_ClassToTest is the type being tested and p_TestingClass is the
  // JUnit class checked against it.
  public static void assertHasRequiredMethods(Class<?> p_ClassToTest, Class<?> p_TestingClass) {
    try {
      // Repeats the suite setup because a test class run alone never triggers the suite's own
      // @BeforeClass.
      setUpBeforeClass();
    }
    catch (Exception e) {
      e.printStackTrace();
      // The stack trace goes to standard error first, since the failure message keeps only the
      // exception message.
      Assert.fail(String.format("Unable to set up tests: %s", e.getMessage()));
    }
    try {
      Tests.assertHasRequiredMethods(p_ClassToTest, p_TestingClass);
    }
    catch (NoSuchMethodException e) {
      // A missing method is reported as a plain assertion failure, with the exception's message as
      // its text, rather than as an error.
      Assert.fail(e.getMessage());
    }
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // log4j's BasicConfigurator attaches a console appender to the root logger.
    BasicConfigurator.configure();
  }
}
