/*
 * Tests a configuration object by writing one XML properties entry per enum key, holding that
 * key's default value as text, to a fresh temporary file, then loading the configuration from it
 * before every test. Each typed getter test then checks that parsing the stored text gives back an
 * object equal to the default. The shared fields m_Config and m_TempFile are rebuilt by setUp, so
 * tests that change them do not affect later tests. The equals and hashCode tests share one set of
 * comparison cases and differ only in the two assertions they pass in.
 */
package gov.pelvovio.jem.internal.conf;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.AllTests;
import gov.pelvovio.jem.internal.xml.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.transform.Transformer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tests run in ascending method-name order, so the sequence is fixed from run to run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigImplTest {

  /**
   * Keys covering each supported value type, each with a default value.
   */
  private enum ConfigKey implements IConfigKey<ConfigKey> {

    /**
     * Each default is compared with equals against what the matching getter returns, so its boxed
     * type matters: SHORT needs the cast to Short, LONG the l suffix.
     */
    BOOLEAN(true),

    /**
     * The literal has more digits than a double holds, but String.valueOf writes the shortest text
     * that parses back to the same double, so the round trip still matches.
     */
    DOUBLE(3.14159265358979323846),

    /**
     * The default is the enum constant itself, so setUp stores its name "BOOLEAN" and the enum
     * getters must turn it back into the constant.
     */
    ENUM(BOOLEAN),

    /**
     * Comma-separated constant names that testGetEnums splits into the expected set {BOOLEAN,
     * DOUBLE}.
     */
    ENUMS("BOOLEAN,DOUBLE"),

    FLOAT(2.7182818f),

    INTEGER(1),

    /**
     * testKeyToString asserts that this default equals the key's own string form, so
     * testGetKeyString can use it as the expected key.
     */
    KEY_STRING("key.string"),

    LONG(2l),

    SHORT((short)3),

    STRING("a string");

    private final Object m_Default;

    private ConfigKey(final Object p_Default) {
      m_Default = p_Default;
    }

    @Override
    public Object getDefaultValue() {
      return m_Default;
    }
  }

  /**
   * Asserts that the value returned for the key equals the key's default value.
   */
  private static void assertEquals(final ConfigKey p_Key, final Function<ConfigKey, Optional<?>> p_Function) {
    // The get call throws if the getter returned an empty Optional, so a missing or unparsable
    // entry fails the test with an error.
    Assert.assertEquals(p_Key.getDefaultValue(), p_Function.apply(p_Key).get());
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    final Class<?> classToTest = ConfigImpl.class;
    final Class<?> testingClass = ConfigImplTest.class;

    AllTests.assertHasRequiredMethods(classToTest, testingClass);
  }

  /** The configuration under test. */
  private Config m_Config;

  /** The temporary file created for this unit test. */
  private File m_TempFile;

  /**
   * Covers three cases: an instance compared with itself, an instance loaded from the same file
   * (equal), and an empty instance with no file (not equal).
   */
  private void equalityTests(final BiConsumer<Object, Object> p_TestEquals, final BiConsumer<Object, Object> p_TestNotEqual) throws Exception {
    // Test against self.
    p_TestEquals.accept(m_Config, m_Config);

    // Test against instances with the same file as m_Config.
    p_TestEquals.accept(m_Config, Config.newInstance(m_TempFile));

    // Test against an instance created without a file.
    p_TestNotEqual.accept(m_Config, Config.newInstance());
  }

  /**
   * Writes every key with its default value to a temporary properties file
   * and loads the configuration from it.
   */
  @Before
  public void setUp() throws Exception {
    // These names follow the java.util.Properties XML format: a properties root with one entry
    // element per key, whose key attribute names it.
    final String NODE_PROPERTIES = "properties";
    final String NODE_ENTRY = "entry";
    final String ATTR_KEY = "key";

    final Document document = XMLUtil.newDocument();

    final Element rootElement = document.createElement(NODE_PROPERTIES);

    document.appendChild(rootElement);

    for(final ConfigKey configKey : ConfigKey.values()) {
      final Element entryElement = document.createElement(NODE_ENTRY);
      final String key = Config.keyToString(configKey);

      entryElement.setAttribute(ATTR_KEY, key);
      // String.valueOf gives the stored text, e.g. true becomes "true" and the ENUM default
      // becomes "BOOLEAN".
      entryElement.setTextContent(String.valueOf(configKey.getDefaultValue()));

      rootElement.appendChild(entryElement);
    }

    // Each test gets a new file, and deleteOnExit removes it only when the JVM exits.
    m_TempFile = File.createTempFile(ConfigImplTest.class.getName(), ".xml");
    m_TempFile.deleteOnExit();

    // Declares the Properties DTD system id as the document type, the form that Properties XML
    // loading expects.
    final Consumer<Transformer> transConfig = t -> t.setOutputProperty("doctype-system", "http://java.sun.com/dtd/properties.dtd");
    XMLUtil.saveXMLDocument(document, transConfig, m_TempFile);

    m_Config = Config.newInstance(m_TempFile);
  }

  @Test
  public final void testEquals() throws Exception {
    final BiConsumer<Object, Object> testEquals = (same, alsosame) -> Assert.assertEquals(same, alsosame);
    final BiConsumer<Object, Object> testNotEqual = (one, two) -> Assert.assertNotEquals(one, two);

    equalityTests(testEquals, testNotEqual);
  }

  @Test
  public void testGetBoolean() {
    assertEquals(ConfigKey.BOOLEAN, m_Config::getBoolean);
  }

  @Test
  public void testGetDouble() {
    assertEquals(ConfigKey.DOUBLE, m_Config::getDouble);
  }

  @Test
  public void testGetEnum() {
    final Function<ConfigKey, Optional<?>> function = new Function<ConfigKey, Optional<?>>() {
      @Override
      public Optional<?> apply(final ConfigKey p_Key) {
        // The anonymous class supplies the enum class as the second argument, which a plain method
        // reference to getEnum could not.
        return m_Config.getEnum(p_Key, ConfigKey.class);
      }
    };

    assertEquals(ConfigKey.ENUM, function);
  }

  @Test
  public void testGetEnums() {
    final Function<ConfigKey, Optional<?>> function = new Function<ConfigKey, Optional<?>>() {
      @Override
      public Optional<?> apply(final ConfigKey p_Key) {
        return m_Config.getEnums(p_Key, ConfigKey.class);
      }
    };
    final ConfigKey p_Key = ConfigKey.ENUMS;
    // Splitting "BOOLEAN,DOUBLE" and mapping each part through valueOf gives {BOOLEAN, DOUBLE}; a
    // set makes the comparison independent of order.
    final Set<ConfigKey> expected =
        Splitter.on(",")
                .splitToList(p_Key.getDefaultValue().toString())
                .stream()
                .map(ConfigKey::valueOf)
                .collect(Collectors.toSet());

    Assert.assertEquals(expected, function.apply(p_Key).get());
  }

  @Test
  public void testGetFloat() {
    assertEquals(ConfigKey.FLOAT, m_Config::getFloat);
  }

  @Test
  public void testGetIConfigKey() {
    // The untyped get returns the stored text, so only a key whose default is already a String can
    // compare equal.
    assertEquals(ConfigKey.STRING, m_Config::get);
  }

  @Test
  public void testGetInteger() {
    assertEquals(ConfigKey.INTEGER, m_Config::getInteger);
  }

  @Test
  public void testGetKeyString() {
    final ConfigKey keyString = ConfigKey.KEY_STRING;

    Assert.assertEquals(Config.keyToString(keyString), m_Config.getKeyString(keyString));
  }

  @Test
  public void testGetLong() {
    assertEquals(ConfigKey.LONG, m_Config::getLong);
  }

  @Test
  public void testGetShort() {
    assertEquals(ConfigKey.SHORT, m_Config::getShort);
  }

  @Test
  public void testGetString() {
    final ConfigKey key = ConfigKey.STRING;

    Assert.assertEquals(key.getDefaultValue(), m_Config.get(Config.keyToString(key)).get());
  }

  @Test
  public void testGetString1() {
    assertEquals(ConfigKey.STRING, m_Config::getString);
  }

  @Test
  public void testGetStringVariables() {
    final String key = Config.keyToString(ConfigKey.KEY_STRING);
    // The system property stays set for the rest of the JVM run.
    System.setProperty("jem.config.test.home", "/home");

    // The value mixes one defined placeholder and one undefined one.
    m_Config.set(key, "${jem.config.test.home}/${JEM_CONFIG_TEST_NO_SUCH_VARIABLE}/x");

    // A known variable is expanded; an unknown one keeps its text.
    Assert.assertEquals("/home/${JEM_CONFIG_TEST_NO_SUCH_VARIABLE}/x", m_Config.get(key).get());
  }

  @Test
  public void testGetValue() {
    final ConfigKey key = ConfigKey.ENUM;

    // getValue takes the parser as an argument; here valueOf turns the stored "BOOLEAN" into the
    // constant BOOLEAN.
    Assert.assertEquals(key.getDefaultValue(), m_Config.getValue(key, ConfigKey::valueOf).get());
  }

  @Test
  public final void testHashCode() throws Exception {
    final BiConsumer<Object, Object> testEquals = (same, alsosame) -> Assert.assertEquals(same.hashCode(), alsosame.hashCode());
    // Unequal hash codes are asserted for the not-equal case, which is stricter than the equals
    // contract requires.
    final BiConsumer<Object, Object> testNotEqual = (one, two) -> Assert.assertNotEquals(one.hashCode(), two.hashCode());

    equalityTests(testEquals, testNotEqual);
  }

  @Test
  public void testInitConfig() throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
    final Config newInstance = Config.newInstance();

    Assert.assertNotEquals(m_Config, newInstance);

    // After init copies from the loaded configuration, the empty instance must compare equal to
    // it.
    newInstance.init(m_Config);

    Assert.assertEquals(m_Config, newInstance);
  }

  @Test
  public void testInitDefaults() {
    final Config newInstance = Config.newInstance();

    Assert.assertNotEquals(m_Config, newInstance);

    // Filling from the enum defaults must give the same contents as loading the file that setUp
    // wrote from those defaults.
    newInstance.initDefaults(ConfigKey.class);

    Assert.assertEquals(m_Config, newInstance);
  }

  @Test
  public void testInitFile() throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
    final Config newInstance = Config.newInstance();

    newInstance.init(m_TempFile);

    Assert.assertEquals(m_Config, newInstance);
  }

  @Test
  public void testKeys() {
    final Set<String> expected = Sets.newHashSet(ConfigKey.values())
        .stream()
        .map(Config::keyToString)
        .collect(Collectors.toSet());
    final Set<String> actual = m_Config.keys();

    // Equal sizes plus every expected key being contained means the two sets hold the same keys.
    Assert.assertEquals(expected.size(), actual.size());
    expected.forEach(x -> Assert.assertTrue(actual.contains(x)));
  }

  @Test
  public void testKeyToString() {
    final ConfigKey key = ConfigKey.KEY_STRING;

    Assert.assertEquals(key.getDefaultValue(), Config.keyToString(key));
  }

  @Test
  public void testNewInstance() {
    Assert.assertNotNull(Config.newInstance());
  }

  @Test
  public void testNewInstanceFile() throws InvalidPropertiesFormatException, FileNotFoundException, IOException {
    Assert.assertNotNull(Config.newInstance(m_TempFile));
  }

  @Test
  public void testReload() throws IOException {
    // The file is replaced by a properties document with no entries, so a key count of zero after
    // init shows that the earlier keys are not kept.
    m_TempFile.delete();

    final String NODE_PROPERTIES = "properties";
    final Document document = XMLUtil.newDocument();

    final Element rootElement = document.createElement(NODE_PROPERTIES);

    document.appendChild(rootElement);

    final Consumer<Transformer> transformerConfig = t -> t.setOutputProperty("doctype-system", "http://java.sun.com/dtd/properties.dtd");
    XMLUtil.saveXMLDocument(document, transformerConfig, m_TempFile);

    m_TempFile.deleteOnExit();

    m_Config.init(m_TempFile);

    Assert.assertEquals(0, m_Config.keys().size());
  }

  @Test
  public void testRequireKeys() {
    try {
      // An empty instance holds none of the keys, so requireKeys is expected to throw.
      Config.newInstance().requireKeys(ConfigKey.class);
      Assert.fail("Not trapping bad state.");
    } catch (final Throwable t) {
      Preconditions.checkNotNull(t);
    }

    try {
      // The instance loaded from the file holds every key, so requireKeys must not throw.
      Config.newInstance(m_TempFile).requireKeys(ConfigKey.class);
    } catch (final Throwable t) {
      t.printStackTrace();
      Assert.fail("Unable to require keys.");
    }
  }

  @Test
  public void testSave() throws IOException {
    final File tempFile = File.createTempFile(ConfigImplTest.class.getName(), ".xml");
    tempFile.deleteOnExit();

    // save must report success, and reloading the written file must give an equal configuration.
    Assert.assertTrue(m_Config.save(tempFile));

    Assert.assertEquals(m_Config, Config.newInstance(tempFile));
  }

  @Test
  public void testSaveWithDefaults() throws IOException {
    final File tempFile = File.createTempFile(ConfigImplTest.class.getName(), ".xml");
    tempFile.deleteOnExit();

    // Starting from an empty instance, the saved file must still load as equal to m_Config,
    // because saveWithDefaults writes the enum's default values.
    Assert.assertTrue(Config.newInstance()
                            .saveWithDefaults(tempFile, ConfigKey.class));

    Assert.assertEquals(m_Config, Config.newInstance(tempFile));
  }

  @Test
  public void testSetIConfigKeyObject() {
    final ConfigKey key = ConfigKey.KEY_STRING;
    final String value = "value";

    m_Config.set(key, value);

    Assert.assertEquals(value, m_Config.get(key).get());
  }

  @Test
  public void testSetIConfigKeyObjectFunction() {
    final ConfigKey key = ConfigKey.BOOLEAN;
    final Boolean value = true;

    // String::valueOf stores true as "true", which getBoolean must parse back to Boolean.TRUE.
    m_Config.set(key, value, String::valueOf);

    Assert.assertEquals(value, m_Config.getBoolean(key).get());
  }

  @Test
  public void testSetStringObject() {
    final String key = Config.keyToString(ConfigKey.KEY_STRING);
    final String value = "value";

    m_Config.set(key, value);

    Assert.assertEquals(value, m_Config.get(key).get());
  }

  @Test
  public void testSetStringObjectNull() {
    final String key = Config.keyToString(ConfigKey.STRING);

    // Setting null returns null here and leaves the key absent afterwards.
    Assert.assertNull(m_Config.set(key, null));
    Assert.assertFalse(m_Config.get(key).isPresent());
  }
}
