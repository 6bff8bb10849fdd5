/*
 * Reads load-test settings into the shared static fields, then starts one thread per configured
 * count, each running a tester built from the same settings. Settings come from one of three
 * places: positional command-line arguments, an external properties file named by the single
 * argument, or a bundled globalProperties.txt resource. The configuration step must finish before
 * the launch loop reads the static fields. canRun decides whether threads start at all; otherwise
 * usage help is printed.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class stress_test {
    /**
     * Only two places set this to true: loadProperties when a domainName is present, and the
     * branch for three or more arguments.
     */
    static boolean canRun = false;
    static int numberOfThreads = 1;
    static int numberOfIteration = 1;
    static String domainName = "";
    static String userIds = "";
    static String country = "united states";

    public static void main(String[] args) {
        // Dispatch on the argument count: zero or two arguments use the bundled resource, one
        // argument is a file path, and three or more are positional values. For example, "10 5
        // host 1,2" gives 10 threads, 5 iterations, userIds "1,2" and the default country.
        if (args.length == 0) {
            readFile("globalProperties.txt");
        } else {
            if (args.length == 1) {
                loadPropertiesFile(args[0]);
            } else if (args.length >= 3) {

                // A non-numeric value here throws an uncaught NumberFormatException, so main ends
                // before any thread starts.
                numberOfThreads = Integer.parseInt(args[0]);
                numberOfIteration = Integer.parseInt(args[1]);
                domainName = args[2];
                if (args.length >= 4) {
                    userIds = args[3];
                } else {
                    userIds = "1";
                }
                // Only exactly five arguments set the country; with six or more, extra values are
                // ignored and the default is used.
                if (args.length == 5) {
                    country = args[4];
                } else {
                    country = "united states";
                }
                canRun = true;

            } else {
                readFile("globalProperties.txt");
            }
        }
        if (canRun) {
            System.out.println("Number of Threads: " + numberOfThreads);
            System.out.println("Number of Iterations: " + numberOfIteration);
            System.out.println("Domain Name: " + domainName);
            System.out.println("UserIDs: " + userIds);
            System.out.println("Country: " + country);
            // Threads are started but never joined, so main returns at once while the JVM keeps
            // running until every tester finishes.
            for (int i = 0; i < numberOfThreads; i++) {
                tester t = new tester(numberOfIteration, domainName, userIds, country);
                Thread t1 = new Thread(t);
                t1.start();
            }
        } else {
            System.out.println("Can not run. Either properties file is missing or out of syntax or please provide command line arguments to run.");
            System.out.println("Method 1: provide the properties file name as command line argument.");
            System.out
                    .println("Method 2: takes five runtime parameters.  First for number of threads, Second for number of interations per thread,  Third for the domain name, Fourth userIds in CSV format and Fifth for the country.  If userIds not provided 1 will be taken as default ID.");
            System.out.println("\n---------------------------------");
            System.out.println("Sample Properties File Contents: ");
            System.out.println(
                    "numberOfThreads=50\nnumberOfIterations=50\ndomainName=auction-stg1.example\nuserIds=170582,61746,344655,174784,6227\ncountry=united states");
            System.out.println("---------------------------------\n");
        }
    }

    /**
     * Resolves the path against the working directory. A missing file only prints a message, which
     * leaves canRun false. Other runtime failures while loading or applying the properties are
     * caught and reported instead of ending main.
     */
    public static void loadPropertiesFile(String fileName) {
        Properties prop = new Properties();
        File propertiesFile = new File(fileName);
        if (propertiesFile.exists()) {
            try (FileInputStream input = new FileInputStream(propertiesFile)) {
                prop.load(input);
                loadProperties(prop);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                System.out.println("Problem Reading properties from " + propertiesFile.getAbsolutePath());
                System.out.println("ERROR: \n");
                e.printStackTrace();
            }
        } else {
            System.out.println("File Not Found " + propertiesFile.getAbsolutePath());
        }

    }

    /**
     * The relative name is resolved through the class loader; for a class in the default package
     * that is the classpath root. An absent resource yields null, which makes prop.load throw. The
     * generic catch reports that, and canRun stays false.
     */
    public static void readFile(String filename) {
        try {
            InputStream propertiesFile = stress_test.class.getResourceAsStream(filename);
            Properties prop = new Properties();
            // load the inputStream using the Properties
            prop.load(propertiesFile);
            loadProperties(prop);
        } catch (Exception e) {
            System.out.println("Unable to read the file inside the JAR.");
        }
    }

    /**
     * Integer.parseInt(null) also throws NumberFormatException, so a missing count falls back to
     * 1, just as a malformed one does. This method can set canRun but never clears it.
     */
    public static void loadProperties(Properties prop) {
        try {
            numberOfThreads = Integer.parseInt(prop.getProperty("numberOfThreads"));
        } catch (NumberFormatException e) {
            numberOfThreads = 1;
        }
        try {
            numberOfIteration = Integer.parseInt(prop.getProperty("numberOfIterations"));
        } catch (NumberFormatException e) {
            numberOfIteration = 1;
        }
        domainName = prop.getProperty("domainName");
        userIds = prop.getProperty("userIds");
        country = prop.getProperty("country");
        if (userIds == null) {
            userIds = "1";
        }
        if (country == null) {
            country = "united states";
        }
        if (domainName != null) {
            canRun = true;
        }
    }


}
