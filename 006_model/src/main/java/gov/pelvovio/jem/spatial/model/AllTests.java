/*
 * Gathers the package's JUnit 4 test classes into one suite run by the Suite runner, and holds the
 * shared fixtures those tests compare against: file and variable names, a data folder, polygon
 * vertex lists, tolerances and expected results for each grid type. Each lookup method switches on
 * a DataAccessType, returning fixtures for the structured and unstructured grid files and an empty
 * or unbounded result for any other type. GeomInfo bundles one expected cell: its polygon, cell
 * ID, grid index and values. Logging is configured before the suite runs, and
 * assertHasRequiredMethods repeats that setup and sets a GeoTools axis-order property before
 * checking a class against its test class.
 */
package gov.pelvovio.jem.spatial.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.test.Tests;
import gov.pelvovio.jem.spatial.model.shp.DecoratedFeatureTest;
import gov.pelvovio.jem.spatial.model.shp.ShapeModelTest;
import gov.pelvovio.jem.spatial.model.shp.ShapefileUtilTest;

import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.locationtech.jts.geom.Coordinate;

/**
 * A JUnit test suite containing all available JUnit tests for this package.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({DimSpecTest.class, CoordinateIndexPairTest.class, KdNodeTest.class, KdTreeTest.class,
  CRSTransformerTest.class, GeometryTypeTest.class, GeometriesTest.class, DataAccessTypeTest.class,
  VariablesTest.class, DataAccessFactoryTest.class, GeometryQueryTest.class, StructuredGridsTest.class,
  DataAccessTest.class, StructuredGridDataAccessTest.class, UnstructuredGridDataAccessTest.class,
  DataAccessGeometrySGTest.class, DataAccessGeometryUGTest.class, GeometryModelTest.class, NamedGeometryTest.class,
  DecoratedFeatureTest.class, ShapefileUtilTest.class, ShapeModelTest.class})
public class AllTests {
  /**
   * Primary NetCDF filename for use in testing. This file contains float depth
   * values in square cell format (jem.spatial.model.DataAccessType.STRUCTURED_GRID).
   */
  final static String SG_NC_NAME = "depth_test.nc";

  /**
   * Single shapefile filename for use in testing.
   */
  public final static String SHP_NAME = "wca_bnds.shp";

  /**
   * Primary NetCDF filename for use in testing. This file contains float depth
   * values in Voronoi format (jem.spatial.model.DataAccessType.UNSTRUCTURED_GRID).
   */
  final static String UG_NC_NAME = "depth_ug_test.nc";

  /**
   * Variable name for NetCDF testing.
   */
  final static String NC_VARIABLE_NAME = "depth";

  /**
   * Primary test data folder.
   */
  public final static String TESTDATA_FOLDER = "test/dataFiles";

  /**
   * Polygon 1 for use in testing of the SG_NC_NAME file.
   */
  private static final List<Coordinate> SG_POLY_1 =
          Lists.newArrayList(new Coordinate(463200d, 2952000.0d),
                             new Coordinate(463600.0d, 2952000.0d),
                             new Coordinate(463600.0d, 2951600.0d),
                             new Coordinate(463200.0d, 2951600.0d));

  /**
   * Polygon 2 for use in testing of the SG_NC_NAME file.
   */
  private static final List<Coordinate> SG_POLY_2 =
          Lists.newArrayList(new Coordinate(577600d, 2790400d),
                             new Coordinate(578000d, 2790400d),
                             new Coordinate(578000d, 2790000d),
                             new Coordinate(577600d, 2790000d));

  /**
   * Polygon 3 for use in testing of the SG_NC_NAME file.
   */
  private static final List<Coordinate> SG_POLY_3 =
          Lists.newArrayList(new Coordinate(464000d, 2866400d),
                             new Coordinate(464400d, 2866400d),
                             new Coordinate(464400d, 2866000d),
                             new Coordinate(464000d, 2866000d));

  /**
   * Polygon 1 for use in testing of the UG_NC_NAME file.
   */
  private static final List<Coordinate> UG_POLY_1 =
          Lists.newArrayList(new Coordinate(861401.1249933242d, 743377.6249804496d),
                             new Coordinate(861392.687482066d, 743385.0624903734d),
                             new Coordinate(861384.3749709745d, 743392.6250004641d),
                             new Coordinate(861376.1875211449d, 743400.375010805d),
                             new Coordinate(861368.1250103869d, 743408.1875212293d),
                             new Coordinate(861360.2499998793d, 743416.1874708089d),
                             new Coordinate(861352.4999895385d, 743424.31248165d),
                             new Coordinate(861344.8749793643d, 743432.6249927415d),
                             new Coordinate(861337.3750304519d, 743441.0000039163d),
                             new Coordinate(861330.0625206948d, 743449.5000152579d),
                             new Coordinate(861322.8750111045d, 743458.1875268497d),
                             new Coordinate(861315.8750017644d, 743466.93747743d),
                             new Coordinate(861308.9999925911d, 743475.8749893553d),
                             new Coordinate(861302.3124836679d, 743484.875001364d),
                             new Coordinate(861295.7499749115d, 743494.0000135396d),
                             new Coordinate(858793.6874966144d, 746970.5625091249d),
                             new Coordinate(858783.4999830212d, 746974.6875146289d),
                             new Coordinate(858777.8749755156d, 746977.1250178812d),
                             new Coordinate(858772.2500291051d, 746979.6875213004d),
                             new Coordinate(858766.7500217664d, 746982.312524803d),
                             new Coordinate(858761.2500144277d, 746985.0000283889d),
                             new Coordinate(858755.8125071725d, 746987.8124710467d),
                             new Coordinate(858750.3749999171d, 746990.7499749663d),
                             new Coordinate(858745.0624928287d, 746993.7499789691d),
                             new Coordinate(858739.7499857402d, 746996.8749831389d),
                             new Coordinate(858734.5624788185d, 747000.062487392d),
                             new Coordinate(858729.3749718968d, 747003.3749918118d),
                             new Coordinate(858724.2500261533d, 747006.7499963151d),
                             new Coordinate(858719.1875193984d, 747010.1875009018d),
                             new Coordinate(858714.1875127269d, 747013.7500056552d),
                             new Coordinate(858709.2500061387d, 747017.3750104922d),
                             new Coordinate(858704.374999634d, 747021.1250154958d),
                             new Coordinate(858699.5624932126d, 747024.9375205828d),
                             new Coordinate(858694.8124868746d, 747028.8125257533d),
                             new Coordinate(858690.1874807036d, 747032.7499699122d),
                             new Coordinate(858685.5624745324d, 747036.8124753328d),
                             new Coordinate(858681.0625296229d, 747040.9374808368d),
                             new Coordinate(858676.5625236185d, 747045.1874865076d),
                             new Coordinate(858672.1875177809d, 747049.4999922618d),
                             new Coordinate(858667.8750120268d, 747053.812498016d),
                             new Coordinate(858663.6875064393d, 747058.2500039369d),
                             new Coordinate(858659.5000008519d, 747062.8125100248d),
                             new Coordinate(858655.4374954313d, 747067.3750161125d),
                             new Coordinate(858651.4374900941d, 747072.0000222836d),
                             new Coordinate(858647.5624849236d, 747076.7500286216d),
                             new Coordinate(858643.6874797532d, 747081.5624739481d),
                             new Coordinate(858639.999974833d, 747086.4374804528d),
                             new Coordinate(858636.3124699127d, 747091.3124869575d),
                             new Coordinate(858632.7500262541d, 747096.312493629d),
                             new Coordinate(856155.6875202198d, 750622.437494251d),
                             new Coordinate(837485.687474354d, 777102.5625139842d),
                             new Coordinate(837288.812517137d, 777463.9375074098d),
                             new Coordinate(837452.5624912501d, 777519.937521036d),
                             new Coordinate(837554.8750055764d, 777623.2499756018d),
                             new Coordinate(837631.374985461d, 777767.062484207d),
                             new Coordinate(837632.0624863784d, 777979.0625227002d),
                             new Coordinate(837600.625005526d, 778155.1875133252d),
                             new Coordinate(837261.2499803603d, 779504.4374807903d),
                             new Coordinate(837254.9374719375d, 787948.8125067076d),
                             new Coordinate(837008.6250098507d, 801071.2499818163d),
                             new Coordinate(837057.812514387d, 821349.8749746634d),
                             new Coordinate(854219.1875023224d, 846124.8749797497d),
                             new Coordinate(860299.4374896137d, 854794.687500995d),
                             new Coordinate(860955.1250091727d, 854879.1874915541d),
                             new Coordinate(861726.1249993093d, 855064.4374943547d),
                             new Coordinate(862286.000013215d, 855112.374997223d),
                             new Coordinate(863671.1875286318d, 855083.7500201234d),
                             new Coordinate(863804.9375238104d, 853268.1874803088d),
                             new Coordinate(869361.0624838027d, 841797.43750964d),
                             new Coordinate(873502.1250107056d, 837084.1250134143d),
                             new Coordinate(874066.8124699376d, 836535.9375151034d),
                             new Coordinate(878579.9375045265d, 833566.9375247178d),
                             new Coordinate(881904.4999805819d, 831414.7500245018d),
                             new Coordinate(882179.9999816138d, 831202.8749861753d),
                             new Coordinate(891333.3749760356d, 825248.9999842221d),
                             new Coordinate(891884.3124780159d, 824740.4374776881d),
                             new Coordinate(893923.8750112405d, 821935.3750227607d),
                             new Coordinate(902054.2499847551d, 810978.0000039523d),
                             new Coordinate(902583.5625189759d, 810137.6249823432d),
                             new Coordinate(902693.9374829652d, 809986.5000250759d),
                             new Coordinate(906751.3125203932d, 803330.2500023631d),
                             new Coordinate(908960.9999751421d, 797232.437491638d),
                             new Coordinate(910514.4999707595d, 792763.3125157586d),
                             new Coordinate(910722.8125043325d, 782224.1250050862d),
                             new Coordinate(910828.8125235791d, 776736.2500139705d),
                             new Coordinate(910731.0000152572d, 776081.0624950785d),
                             new Coordinate(905806.3749814556d, 755105.1249882269d),
                             new Coordinate(905986.7499777514d, 746564.6875174176d),
                             new Coordinate(903354.812509446d, 742660.8125015208d),
                             new Coordinate(900693.1875015284d, 738951.9375014341d),
                             new Coordinate(890544.6875233934d, 738787.687526654d),
                             new Coordinate(886463.1250147868d, 736032.937516669d),
                             new Coordinate(886222.3124989438d, 735870.437483129d),
                             new Coordinate(886222.3124989438d, 735839.3750027771d),
                             new Coordinate(861418.375016341d, 743363.2500223638d),
                             new Coordinate(861409.6875047492d, 743370.3749707758d));

  /**
   * Polygon 2 for use in testing of the UG_NC_NAME file.
   */
  private static final List<Coordinate> UG_POLY_2 =
          Lists.newArrayList(new Coordinate(837581.9301592989d, 659123.4741091281d),
                             new Coordinate(837090.5292327364d, 659114.8709293832d),
                             new Coordinate(836605.9324686835d, 659117.4928751797d),
                             new Coordinate(836121.3357046561d, 659120.1148210061d),
                             new Coordinate(835636.7390471929d, 659122.7367668096d),
                             new Coordinate(835152.1422831528d, 659125.3587126429d),
                             new Coordinate(834667.5456256934d, 659127.9805518553d),
                             new Coordinate(834182.9488616529d, 659130.6024976709d),
                             new Coordinate(833698.3522041937d, 659133.2244434956d),
                             new Coordinate(833707.2759860966d, 658796.1422940182d),
                             new Coordinate(833715.8513476421d, 658472.221353259d),
                             new Coordinate(833724.6009726587d, 658141.7197548653d),
                             new Coordinate(833733.3505976729d, 657811.2181564461d),
                             new Coordinate(833742.2383544523d, 657475.5000583217d),
                             new Coordinate(833750.8498476787d, 657150.2150662307d),
                             new Coordinate(833759.2354911885d, 656833.4609905246d),
                             new Coordinate(833768.3489911209d, 656489.2119760282d),
                             new Coordinate(833777.0986161297d, 656158.7103776326d),
                             new Coordinate(833785.8482411371d, 655828.208779213d),
                             new Coordinate(833794.3848063933d, 655505.7530371802d),
                             new Coordinate(833803.3474911483d, 655167.2056889983d),
                             new Coordinate(833811.768307101d, 654849.1214554119d),
                             new Coordinate(833820.8466345861d, 654506.2025987648d),
                             new Coordinate(833829.9497959538d, 654162.3475156267d),
                             new Coordinate(833838.3458846017d, 653845.199401953d),
                             new Coordinate(833834.595009934d, 653192.1963373596d),
                             new Coordinate(833830.844135265d, 652539.1932727784d),
                             new Coordinate(833827.0932605999d, 651886.1901016008d),
                             new Coordinate(833823.3424925127d, 651233.187037004d),
                             new Coordinate(833821.4670551555d, 650906.685504707d),
                             new Coordinate(833819.5916178323d, 650580.1839724111d),
                             new Coordinate(833817.7161804973d, 650253.6824401227d),
                             new Coordinate(833815.8407431513d, 649927.1808012279d),
                             new Coordinate(833812.0898684842d, 649274.1777366393d),
                             new Coordinate(833808.3389938109d, 648621.1746720368d),
                             new Coordinate(833814.9631373917d, 647953.5464790049d),
                             new Coordinate(833818.2752091828d, 647619.7323824702d),
                             new Coordinate(833821.5872809638d, 647285.9182859376d),
                             new Coordinate(833824.8993527457d, 646952.1041894442d),
                             new Coordinate(833828.2114245357d, 646618.2900929125d),
                             new Coordinate(833831.5236029169d, 646284.4759963984d),
                             new Coordinate(833834.8356746981d, 645950.6618998605d),
                             new Coordinate(833837.7041473635d, 645661.550487225d),
                             new Coordinate(833841.45981827d, 645283.0337067919d),
                             new Coordinate(833844.7718900491d, 644949.2196102972d),
                             new Coordinate(833848.0839618313d, 644615.4055137722d),
                             new Coordinate(833851.3960336198d, 644281.5914172352d),
                             new Coordinate(833854.7081054084d, 643947.7773207071d),
                             new Coordinate(833858.0201771957d, 643613.9632241869d),
                             new Coordinate(833861.3322489845d, 643280.1491276755d),
                             new Coordinate(833868.8314403227d, 642622.0210116754d),
                             new Coordinate(833872.5810360047d, 642292.9569004037d),
                             new Coordinate(833876.3306316755d, 641963.8928956888d),
                             new Coordinate(833880.0802273338d, 641634.8287844104d),
                             new Coordinate(833883.8298230027d, 641305.7646731166d),
                             new Coordinate(833887.5794186752d, 640976.7006684281d),
                             new Coordinate(833891.3290143503d, 640647.6365571506d),
                             new Coordinate(833895.0786100257d, 640318.5724458669d),
                             new Coordinate(833898.8282056955d, 639989.5083345802d),
                             new Coordinate(833906.3273970382d, 639331.3802186019d),
                             new Coordinate(833910.0768861218d, 639002.3161073098d),
                             new Coordinate(833913.8264817891d, 638673.2521026161d),
                             new Coordinate(833921.3256731344d, 638015.1238800534d),
                             new Coordinate(833924.887789019d, 637681.5598276283d),
                             new Coordinate(833928.4499049142d, 637347.9956686078d),
                             new Coordinate(833932.0119142176d, 637014.4316161973d),
                             new Coordinate(833935.5740301015d, 636680.8674571925d),
                             new Coordinate(833939.1361459815d, 636347.3034047653d),
                             new Coordinate(833942.6981552837d, 636013.7392457507d),
                             new Coordinate(833946.2602711795d, 635680.1751933289d),
                             new Coordinate(833949.8223870627d, 635346.6110343217d),
                             new Coordinate(833953.3843963721d, 635013.0469819005d),
                             new Coordinate(833956.9465122564d, 634679.4828229041d),
                             new Coordinate(833960.5086281345d, 634345.9187704646d),
                             new Coordinate(833964.070637436d, 634012.3546114583d),
                             new Coordinate(833967.632753334d, 633678.7905590457d),
                             new Coordinate(833971.1948692171d, 633345.2264000155d),
                             new Coordinate(833974.7569850994d, 633011.6623476252d),
                             new Coordinate(833977.7223418652d, 632733.9710011294d),
                             new Coordinate(834074.5065685397d, 632340.5340700692d),
                             new Coordinate(834148.81912088d, 632156.658182887d),
                             new Coordinate(834270.5069299081d, 631979.71979379d),
                             new Coordinate(834415.3824389387d, 631844.5941926884d),
                             new Coordinate(838396.4595805682d, 628844.2047191373d),
                             new Coordinate(838449.3973059226d, 628810.4546276898d),
                             new Coordinate(838506.9601010606d, 628785.3919166462d),
                             new Coordinate(838574.6478703365d, 628768.5169242001d),
                             new Coordinate(838633.335650746d, 628763.6418103348d),
                             new Coordinate(838820.1945874153d, 628761.7674388316d),
                             new Coordinate(838824.0919073578d, 628513.8583058339d),
                             new Coordinate(838824.5423277962d, 628485.2065133685d),
                             new Coordinate(838773.1460081332d, 628513.6622994044d),
                             new Coordinate(838592.6352712435d, 628440.7069770165d),
                             new Coordinate(837024.9458413108d, 627807.1080167459d),
                             new Coordinate(825763.7913424612d, 623302.1003388512d),
                             new Coordinate(825596.9979652154d, 623128.7661659907d),
                             new Coordinate(821952.5303831198d, 617607.4084114686d),
                             new Coordinate(763548.4576115782d, 530840.3388734845d),
                             new Coordinate(763584.9093730324d, 519598.6889818228d),
                             new Coordinate(763446.4115873012d, 519183.1992482589d),
                             new Coordinate(763341.0845069417d, 519260.229671327d),
                             new Coordinate(763288.6717036472d, 519285.6419751059d),
                             new Coordinate(763215.4323371745d, 519313.2009703871d),
                             new Coordinate(763015.6407061074d, 519313.6201619803d),
                             new Coordinate(762996.8683202154d, 519313.65959775256d),
                             new Coordinate(761044.6260923694d, 519317.75590846373d),
                             new Coordinate(755882.2924457244d, 519328.58763557894d),
                             new Coordinate(750489.8971234049d, 519339.9021844521d),
                             new Coordinate(747147.8448774139d, 519346.9146105061d),
                             new Coordinate(746416.1743793236d, 519419.8952996806d),
                             new Coordinate(745721.9372736295d, 519434.6162464279d),
                             new Coordinate(745143.791188485d, 519393.0531827692d),
                             new Coordinate(745104.3338884184d, 519390.2165784717d),
                             new Coordinate(744325.5860335962d, 519382.256095187d),
                             new Coordinate(739950.5133587399d, 519337.53337370104d),
                             new Coordinate(738545.1128884187d, 519323.1671357545d),
                             new Coordinate(734440.1214154942d, 519331.13635887543d),
                             new Coordinate(733031.2420707403d, 519333.87149601814d),
                             new Coordinate(732246.6539915019d, 519416.5401683785d),
                             new Coordinate(730873.7600002873d, 519325.59808455466d),
                             new Coordinate(729147.5822597567d, 519317.8165544358d),
                             new Coordinate(723710.0429992969d, 519293.30466521997d),
                             new Coordinate(718394.2491027517d, 519269.34157273214d),
                             new Coordinate(716762.0446711483d, 519261.9837106691d),
                             new Coordinate(716154.8407117254d, 519333.4857716285d),
                             new Coordinate(715012.0328037251d, 519380.0892596366d),
                             new Coordinate(714952.5326464368d, 519468.3898929112d),
                             new Coordinate(713802.1203495268d, 519460.8750338537d),
                             new Coordinate(713398.5217798952d, 519490.99447645055d),
                             new Coordinate(713225.3207294806d, 519530.69510590774d),
                             new Coordinate(713056.5197517782d, 519585.79583000054d),
                             new Coordinate(713050.5151761363d, 519588.37141214695d),
                             new Coordinate(712939.0124541612d, 519636.1975156111d),
                             new Coordinate(712737.0179622951d, 519740.0975540305d),
                             new Coordinate(712588.8172717489d, 519837.9984525495d),
                             new Coordinate(712450.0166832486d, 519948.7993244529d),
                             new Coordinate(707847.8706048704d, 524857.6497542161d),
                             new Coordinate(707567.8805794582d, 525156.299400688d),
                             new Coordinate(703669.0823355352, 529314.928958847),
                             new Coordinate(703605.3873847127d, 529382.8689039216d),
                             new Coordinate(703572.0760961343d, 529455.6322700242d),
                             new Coordinate(703561.9873602634d, 529477.6694048005d),
                             new Coordinate(703542.1876192518d, 529574.2699887257d),
                             new Coordinate(703550.0143406532d, 530521.5266772347d),
                             new Coordinate(703553.4924690145d, 530942.4763464588d),
                             new Coordinate(704571.013894086d, 535196.6932024058d),
                             new Coordinate(704652.2226968267d, 535778.2695603074d),
                             new Coordinate(705280.2802915903d, 540276.0990753693d),
                             new Coordinate(705460.1196611436d, 541131.4538986728d),
                             new Coordinate(706358.9602013995d, 545406.5354745962d),
                             new Coordinate(706394.0889460716d, 546289.4734875769d),
                             new Coordinate(706570.5795792261d, 550725.4592947328d),
                             new Coordinate(707549.102971075d, 555919.7804694541d),
                             new Coordinate(707557.6947464203d, 555984.1252578454d),
                             new Coordinate(707804.1346303914d, 557971.9385513882d),
                             new Coordinate(708108.0521495797d, 560421.4409031431d),
                             new Coordinate(708249.4043389953d, 561326.5602579025d),
                             new Coordinate(708269.8527451353d, 561457.7238430938d),
                             new Coordinate(708283.6475907447d, 561569.1543017166d),
                             new Coordinate(708306.5790648396d, 561695.9915697314d),
                             new Coordinate(708335.9273782528d, 561812.405217582d),
                             new Coordinate(708372.071220953d, 561927.1994408362d),
                             new Coordinate(708415.7187315149d, 562041.4245100366d),
                             new Coordinate(709148.7011617624d, 563722.3084572657d),
                             new Coordinate(709186.7381346092d, 563783.4388040199d),
                             new Coordinate(709218.4356475179d, 563853.6254155969d),
                             new Coordinate(709239.939759883d, 563926.0124365654d),
                             new Coordinate(709248.8193097762d, 566726.0901530589d),
                             new Coordinate(709265.4542769425d, 571971.7087382916d),
                             new Coordinate(709271.3613290071d, 572992.739840788d),
                             new Coordinate(709268.8418096252d, 573039.9512791669d),
                             new Coordinate(709263.9702129905d, 573134.9539682989d),
                             new Coordinate(709265.2707407498d, 573287.254700041d),
                             new Coordinate(709275.9712639765d, 573439.1553185872d),
                             new Coordinate(710037.6564334077d, 576988.086871024d),
                             new Coordinate(711146.2101116024d, 582153.1896572212d),
                             new Coordinate(711145.9953465387d, 582314.9563593947d),
                             new Coordinate(711145.811064249d, 582453.7909479782d),
                             new Coordinate(710466.8221721986d, 586988.6129209477d),
                             new Coordinate(710465.8235945378d, 587443.4150014988d),
                             new Coordinate(710480.1534876338d, 587657.122983076d),
                             new Coordinate(710736.4381386316d, 591479.2321916362d),
                             new Coordinate(710654.3018492135d, 592839.529652362d),
                             new Coordinate(710421.5937136235d, 597239.5339429916d),
                             new Coordinate(710370.755996327d, 597535.4598567594d),
                             new Coordinate(710332.5596816436d, 597677.8622101241d),
                             new Coordinate(710151.9133709716d, 598199.6985986244d),
                             new Coordinate(709254.1789508264d, 600808.2249480402d),
                             new Coordinate(709221.2488036295d, 600903.9230923323d),
                             new Coordinate(709206.2613990093d, 600947.4777689758d),
                             new Coordinate(709156.3615069542d, 601062.7783688286d),
                             new Coordinate(709113.261727288d, 601180.7790399784d),
                             new Coordinate(709076.7618968029d, 601300.9796941903d),
                             new Coordinate(709047.8381041436d, 601419.6343596297d),
                             new Coordinate(709025.0089498891d, 601544.055600501d),
                             new Coordinate(709009.0286165298d, 601674.1842631651d),
                             new Coordinate(708932.7641001388d, 602167.2838058382d),
                             new Coordinate(708933.9781889392d, 602234.650759818d),
                             new Coordinate(708922.5645177609d, 602299.6843951963d),
                             new Coordinate(708897.4512863392d, 602362.4964111429d),
                             new Coordinate(708862.7645420418d, 602418.185047968d),
                             new Coordinate(708817.5481273427d, 602465.8004365301d),
                             new Coordinate(708762.3643749848d, 602504.8856548116d),
                             new Coordinate(708675.7774924331d, 602529.1221331421d),
                             new Coordinate(708588.5390669936d, 602553.4095582532d),
                             new Coordinate(708566.378295756d, 603530.4626357913d),
                             new Coordinate(708442.6082780871d, 608952.1151454494d),
                             new Coordinate(708323.7699699363d, 614157.6051698566d),
                             new Coordinate(708203.5375540183d, 619424.1630833353d),
                             new Coordinate(708082.951921502d, 624706.186959867d),
                             new Coordinate(707962.4576307522d, 629984.2108768293d),
                             new Coordinate(707835.0002619734d, 635567.2359441706d),
                             new Coordinate(707734.924427487d, 639950.865650319d),
                             new Coordinate(708992.4069724169d, 645952.4311810716d),
                             new Coordinate(710855.20492969d, 650637.6173763509d),
                             new Coordinate(712774.4500761199d, 655435.7002947862d),
                             new Coordinate(712522.1300938877d, 666292.2752144652d),
                             new Coordinate(754223.1855222833d, 659067.0436767337d),
                             new Coordinate(832956.3795345641d, 659226.3036350453d),
                             new Coordinate(832956.4059716616d, 659219.8550975473d),
                             new Coordinate(835727.2459067231d, 659231.7741616123d),
                             new Coordinate(839605.7328385331d, 659239.4161261383d),
                             new Coordinate(839606.0833148089d, 659239.4185826564d),
                             new Coordinate(839752.8818901307d, 659133.6362807886d));

  /**
   * High tolerance for use in testing.
   */
  final static double HIGH_TOLERANCE = 0.1;

  /**
   * Low tolerance for use in testing.
   */
  final static double LOW_TOLERANCE = 0.000001;

  // Runs the shared Tests.assertHasRequiredMethods check on the two classes and turns a setup
  // error or NoSuchMethodException into a JUnit failure, so callers need not declare checked
  // exceptions. The steps run in a fixed order: logging setup, then the axis-order property, then
  // the check. A setup failure stops the method at Assert.fail, so neither of the later steps
  // runs.
  public static void assertHasRequiredMethods(final Class<?> p_ClassToTest, final Class<?> p_TestingClass) {
    try {
      // Calls the suite's @BeforeClass method directly, so a test class that uses this helper gets
      // logging configured even when it runs alone rather than through the suite.
      setUpBeforeClass();
    } catch (final Exception e) {
      // The stack trace goes to standard error first because Assert.fail keeps only the message
      // text. The AssertionError that Assert.fail throws ends the method here.
      e.printStackTrace();
      Assert.fail("Unable to set up tests: " + e.getMessage());
    }

    // A JVM-wide GeoTools setting that asks for x-then-y axis order, with easting or longitude
    // first. It is set again on every call, and once set it stays in force for every later test in
    // the same JVM, whether or not that test uses this helper.
    System.setProperty("org.geotools.referencing.forceXY", "true");

    try {
      // Only NoSuchMethodException is caught here. Any other exception from the check reaches the
      // caller unchanged.
      Tests.assertHasRequiredMethods(p_ClassToTest, p_TestingClass);
    } catch (NoSuchMethodException e) {
      // Reports only the exception's message as the test failure. Unlike the setup path above, no
      // stack trace is printed, so the message must say which method is absent.
      Assert.fail(e.getMessage());
    }
  }

  /**
   * Return the two test dates for the given grid type, or an empty list for
   * any other type.
   *
   * @param p_Type the data access type
   * @return the test dates for the type
   */
  public static List<String> getTestDates(final DataAccessType p_Type) {
    // All four literals are built on every call, but only one pair is returned, chosen by the
    // switch below. The structured pair is kept apart from the unstructured pair because each
    // belongs to its own test file.
    final String sgDate1 = "2015-01-01 12:00:00Z";
    final String sgDate2 = "2015-01-02 12:00:00Z";
    final String ugDate1 = "2014-01-01 24:00:00Z";
    final String ugDate2 = "2014-01-02 24:00:00Z";

    // Switching on an enum throws NullPointerException when p_Type is null, so callers must pass a
    // real type. Each branch builds a new ArrayList, so a caller may sort or edit its list without
    // changing what the next caller gets.
    switch (p_Type) {
      case STRUCTURED_GRID:
        // Returns two dates per grid type, first then second. That count equals the number of
        // expected values each GeomInfo holds for the same type in getTestGeometry.
        return Lists.newArrayList(sgDate1, sgDate2);
      case UNSTRUCTURED_GRID:
        return Lists.newArrayList(ugDate1, ugDate2);
      default:
        // Any other DataAccessType gets an empty list rather than an exception, so a loop over the
        // result simply does nothing.
        return Lists.newArrayList();
    }
  }

  /**
   * Return the bounding box of the test data for the given grid type, in the
   * native coordinates of the data, or an unbounded range for any other type.
   *
   * @param p_Type the data access type
   * @return the bounding box as a range from the minimum to the maximum corner
   */
  public static Range<Coordinate> getTestEnvelopeNative(final DataAccessType p_Type) {
    // Guava Range needs a Comparable element, and JTS Coordinate compares x first and looks at y
    // only on ties. The endpoints therefore serve as the minimum and maximum corners, while
    // Range.contains orders points by x then y rather than testing a box. Range.closed throws
    // IllegalArgumentException if the lower endpoint compares greater than the upper one.
    switch (p_Type) {
      case STRUCTURED_GRID:
        // The corners line up with the fixture squares. x 463200 is the left edge of SG_POLY_1 and
        // 578000 the right edge of SG_POLY_2; y 2790000 is the bottom of SG_POLY_2 and 2952000 the
        // top of SG_POLY_1. That gives a box of 114800 by 162000 units, or 287 by 405 cells of 400
        // units each.
        return Range.closed(new Coordinate(463200.0, 2790000.0), new Coordinate(578000, 2952000));
      case UNSTRUCTURED_GRID:
        // The maximum corner repeats exactly the largest x and the largest y among the UG_POLY_1
        // vertices, so that polygon touches the east and north edges. The minimum corner matches
        // no vertex of either UG polygon, since both lie well above it in x and y.
        return Range.closed(new Coordinate(484884.80963712255, 188176.93921283932),
                            new Coordinate(910828.8125235791, 855112.374997223));
      default:
        // Range.all() has no endpoints, and calling lowerEndpoint or upperEndpoint on it throws
        // IllegalStateException. Callers that may pass a type other than the two grids must check
        // hasLowerBound and hasUpperBound first.
        return Range.all();
    }
  }

  /**
   * Return a list of expected test geometries for the given grid type, each
   * holding:
   *
   *   cellID (int):          cell ID within the global grid dimension.
   *   coordinates (List):    JTS Coordinate list of the cell polygon.
   *   index (DimSpec):       cell index.
   *   values (List<Number>): expected depth values at the cell.
   *
   * An empty list is returned for any other type.
   *
   * @param p_Type the data access type
   * @return the expected test geometries
   */
  public static List<GeomInfo> getTestGeometry(final DataAccessType p_Type) {
    // The FLOAT fill-value default from NetcdfVarCreator is the expected value at both dates for
    // the first two structured cells. Those cells are expected to read back the NetCDF fill value
    // rather than a depth. It is fetched once per call and passed twice to each of those entries.
    final Number fv = NetcdfVarCreator.NcDataType.FLOAT.fillValueDefault();

    switch (p_Type) {
      case STRUCTURED_GRID:
        // Each SG polygon is a 400-unit square given as four corners, clockwise from the top-left,
        // with no repeated closing point. The cell IDs fit a one-based, row-major count over 287
        // columns, with rows counted down from the top edge. SG_POLY_2 at x 286, y 404 gives 404 ×
        // 287 + 286 + 1 = 116235. SG_POLY_3 sits (464000 − 463200) / 400 = 2 cells in and (2952000
        // − 2866400) / 400 = 214 rows down, giving 214 × 287 + 2 + 1 = 61421. Changing the
        // polygons means recomputing these IDs and indexes.
        return Lists.newArrayList(new GeomInfo(SG_POLY_1, 1, DimSpec.xy(0, 0), fv, fv),
                                  new GeomInfo(SG_POLY_2, 116235, DimSpec.xy(286, 404), fv, fv),
                                  new GeomInfo(SG_POLY_3, 61421, DimSpec.xy(2, 214), 127.22786, 127.22956));
      case UNSTRUCTURED_GRID:
        // The UG IDs run one above the index, so cell(0) has ID 1 and cell(8) has ID 9. The
        // expected values are double literals boxed as Double, while fv is whatever Number the
        // fill default returns. Compare them through doubleValue with a tolerance such as
        // HIGH_TOLERANCE or LOW_TOLERANCE rather than with equals.
        return Lists.newArrayList(new GeomInfo(UG_POLY_1, 1, DimSpec.cell(0), 27.79929, 27.720378),
                                  new GeomInfo(UG_POLY_2, 9, DimSpec.cell(8), 29.910173, 29.801464));
      default:
        // Returns an empty list for any other type, built new on each call like the other
        // defaults.
        return Lists.newArrayList();
    }
  }

  // Because this method sits on the suite class, JUnit runs it once before any of the listed test
  // classes when the suite is run. It is public and static so that assertHasRequiredMethods can
  // call it as well.
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Log4j's BasicConfigurator attaches a console appender to the root logger, and each further
    // call attaches another one.
    BasicConfigurator.configure();
  }

  /**
   * Read-only class for inner storage.
   */
  public static class GeomInfo {
    /**
     * Cell ID of the geometry.
     */
    private final int cellID;

    /**
     * Holds the cell polygon's vertex list by reference. For the fixtures it is one of the shared
     * static lists, which are mutable ArrayLists, so changing the list returned by getCoordinates
     * changes it for every later caller in the same JVM.
     */
    private final List<Coordinate> coordinates;

    /**
     * Grid index of the geometry.
     */
    private final DimSpec index;

    /**
     * Expected values at the geometry.
     */
    private final List<Number> values;

    /**
     * CTOR
     */
    protected GeomInfo(final List<Coordinate> p_Coordinates, final int p_CellID, final DimSpec p_Index, final Number... p_Values) {
      // Stores the coordinate list as given, without copying, unlike p_Values, which is copied
      // below.
      coordinates = p_Coordinates;
      cellID = p_CellID;
      index = p_Index;
      // Lists.newArrayList copies the varargs array into a new mutable list, so later edits to
      // that array do not reach the stored values. Passing no values gives an empty list, and a
      // null entry is kept as null.
      values = Lists.newArrayList(p_Values);
    }

    /**
     * Returns the one-based cell ID. In the fixtures it is the index plus one for UG cells and a
     * row-major count from the top-left cell for SG cells.
     */
    public int getCellID() {
      return cellID;
    }

    /**
     * Returns the stored list itself, not a copy, so it shares state as described on the
     * coordinates field.
     */
    public List<Coordinate> getCoordinates() {
      return coordinates;
    }

    /**
     * Returns the index, which the fixtures build with DimSpec.xy as column and row for structured
     * cells and with DimSpec.cell for unstructured ones.
     */
    public DimSpec getIndex() {
      return index;
    }

    /**
     * Returns the internal list directly, so a caller can change this instance's expected values.
     * getTestGeometry builds new GeomInfo objects on every call, so such changes last only as long
     * as that call's result.
     */
    public List<Number> getValues() {
      return values;
    }
  }
}
