/*
 * Runs the SqlRunner, DataOutput, BatchInsertD, BatchInsertR and SetProject programs in child JVMs
 * through Programs, against a PostgreSQL and an Oracle database, and checks their output, exit
 * codes and the rows they leave, read back with Programs.query. Each test takes fresh ids from one
 * clock-seeded counter, so rows left by earlier runs do not collide with new ones. Queries look
 * only at the test's own ids.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatabaseProgramsTest {
    /**
     * Each pair is the connection string a program takes and the dbType that Programs.query uses
     * for the same database.
     */
    static final String[][] DATABASES = { { Programs.PG, "postgres" }, { Programs.ORACLE, "oracle" } };
    /**
     * Tenths of a second modulo a million, times 1000: at 1700000000123 ms this gives 17000000001
     * % 1000000 = 1, so 1000; the largest seed, 999999000, still fits in an int.
     */
    static int unique = (int) (System.currentTimeMillis() / 100 % 1000000) * 1000;

    static Programs.Result run(String... args) throws Exception {
        // Empty input, no extra environment and no JVM options, so args is the main class followed
        // by its arguments.
        return Programs.run("", Map.of(), args);
    }

    @Test
    void sqlRunnerUpdatesCommitsAndSelects() throws Exception {
        for (String[] db : DATABASES) {
            // Pre-incrementing gives each database its own id within one test.
            int id = ++unique;
            String insert = "insert into nc_expsegment (segmentid, subjectid) values (" + id + ", 'S1')";
            // For a changing statement SqlRunner prints the update count, here one row.
            assertEquals("1\n", run("SqlRunner", db[0], "archive", "archive", db[1], insert).out());
            // Leading spaces and upper case check that the statement is still run as an update.
            String update = "  UPDATE nc_expsegment set protocolid = 'T1' where segmentid = " + id;
            assertEquals("1\n", run("SqlRunner", db[0], "archive", "archive", db[1], update).out());
            String select = "select segmentid, subjectid, protocolversion from nc_expsegment where segmentid = " + id;
            // Select output separates values by spaces with one after the last, quotes strings and
            // prints SQL NULL as NULL.
            assertEquals(id + " \"S1\" NULL \n", run("SqlRunner", db[0], "archive", "archive", db[1], select).out());
            // A statement that changes no rows, such as DDL, reports 0.
            assertEquals("0\n", run("SqlRunner", db[0], "archive", "archive", db[1], "create table t" + id + " (a integer)").out());
            assertEquals("0\n", run("SqlRunner", db[0], "archive", "archive", db[1], "drop table t" + id).out());
        }
    }

    @Test
    void sqlRunnerRollsBackAFailingStatement() throws Exception {
        for (String[] db : DATABASES) {
            int id = ++unique;
            // The second row repeats the first one's uniqueid, so the statement fails; the empty
            // query afterwards shows the first row was not kept either.
            String twice = "insert into nc_person (uniqueid) values (" + id + "), (" + id + ")";
            Programs.Result result = run("SqlRunner", db[0], "archive", "archive", db[1], twice);
            assertNotEquals(0, result.code());
            assertTrue(result.err().contains("SQLException"), result.err());
            assertEquals("", Programs.query(db[1], "select * from nc_person where uniqueid = " + id));
        }
    }

    @Test
    void dataOutputEndsEachValueWithTheDelimiter() throws Exception {
        String sql = "select tablename, tableid from nc_tableid where tablename in ('NC_PERSON', 'NC_VISITTYPE') order by tableid";
        // The default delimiter is "|", and it follows every value, the last one included; the
        // optional last argument replaces it.
        assertEquals("NC_VISITTYPE|14|\nNC_PERSON|15|\n", run("DataOutput", Programs.ORACLE, "archive", "archive", sql).out());
        assertEquals("NC_VISITTYPE;14;\nNC_PERSON;15;\n", run("DataOutput", Programs.ORACLE, "archive", "archive", sql, ";").out());
        assertEquals("NC_VISITTYPE|NULL|\nNC_PERSON|NULL|\n",
                     run("DataOutput", Programs.ORACLE, "archive", "archive", sql.replace("tableid from", "null from")).out());
    }

    /** An nc_expSegment row to copy from, and a data file of a header and 12 lines of 'fields'. */
    static File segmentAndFile(int segment, String fields) throws Exception {
        // The values 77, 4 and 'T4' are the ones the copying tests later expect to find in the
        // loaded rows.
        Programs.update("oracle", "insert into nc_expsegment values (" + segment + ", 2, 3, 'S" + segment + "', 77, 4, 'T4')");
        // The header line is the one that "-s 1" makes the programs skip.
        StringBuilder lines = new StringBuilder("uniqueid;tableid;...\n");
        for (int i = 1; i <= 12; i++)
            lines.append(String.format(fields, segment + i, i % 2, segment)).append("\n");
        File file = File.createTempFile("data", ".txt");
        Files.writeString(file.toPath(), lines);
        return file;
    }

    @Test
    void batchInsertDLoadsDerivedDataAndRegistersIt() throws Exception {
        // Adding 100 reserves a block of ids, so the 12 rows take segment+1 to segment+12.
        int segment = unique += 100;
        File file = segmentAndFile(segment, "%1$d;30;/data/scan%1$d.nii;%2$d;%3$d;2;3;S%3$d");
        // "-d" sets the field delimiter to ";", and "-s 1" skips the header.
        Programs.Result result = run("BatchInsertD", Programs.ORACLE, "archive", "archive", file.getPath(), "-d", ";", "-s", "1");
        assertEquals(0, result.code(), result.err());
        String where = " where uniqueid > " + segment + " and uniqueid <= " + (segment + 12);
        // Twelve rows, the owner 77 taken from the segment row, and isbad summing to 6.
        assertEquals("12|77|6\n", Programs.query("oracle", "select count(*), max(owner), sum(isbad) from nc_deriveddata" + where
                                                          + " and subjectid = 'S" + segment + "' and tableid = 30"));
        // The data type is the file name's extension.
        assertEquals("12|.nii\n", Programs.query("oracle", "select count(*), max(datatype) from nc_dataobject" + where));
    }

    @Test
    void batchInsertRCopiesColumnsFromTheSegment() throws Exception {
        int segment = unique += 100;
        // No "-d", so the default "|" delimiter is used.
        File file = segmentAndFile(segment, "%1$d|31|/raw/%1$d.dcm|%2$d|5|%3$d|2|3|S%3$d");
        Programs.Result result = run("BatchInsertR", Programs.ORACLE, "archive", "archive", file.getPath(), "-s", "1");
        assertEquals(0, result.code(), result.err());
        assertEquals("12|77|4|T4|6|5\n", Programs.query("oracle", "select count(*), max(owner), max(protocolversion), max(protocolid),"
            + " sum(isbad), max(ordinal) from nc_rawdata where segmentid = " + segment));
    }

    @Test
    void batchInsertStopsAtAnUnknownOption() throws Exception {
        // An unknown option ends the run with code 1; the named files do not exist, which this
        // does not touch.
        assertEquals(1, run("BatchInsertR", Programs.ORACLE, "archive", "archive", "raw.txt", "-x").code());
        assertEquals(1, run("BatchInsertD", Programs.ORACLE, "archive", "archive", "derived.txt", "-x").code());
    }

    @Test
    void batchInsertLoadsNothingFromAFileWithAShortLine() throws Exception {
        int segment = unique += 100;
        File file = segmentAndFile(segment, "%1$d|31|/raw/%1$d.dcm|%2$d|5|%3$d|2|3|S%3$d");
        // The appended line has only three fields; exit code 2 and zero rows for the segment show
        // that none of the twelve good lines were loaded.
        Files.writeString(file.toPath(), "1|2|3\n", java.nio.file.StandardOpenOption.APPEND);
        assertEquals(2, run("BatchInsertR", Programs.ORACLE, "archive", "archive", file.getPath(), "-s", "1").code());
        assertEquals(2, run("BatchInsertD", Programs.ORACLE, "archive", "archive", file.getPath(), "-s", "1").code());
        assertEquals("0\n", Programs.query("oracle", "select count(*) from nc_rawdata where segmentid = " + segment));
        assertEquals("0\n", Programs.query("oracle", "select count(*) from nc_deriveddata where segmentid = " + segment));
    }

    /**
     * One query per record SetProject creates, formatted with the test's id; the doubled quote is
     * the SQL escape for an apostrophe, and the experiment name is the project name joined to its
     * ID 7.
     */
    static final String[] KINDS = { "nc_person where last_name = 'O''Brien%1$d'", "nc_experiment where name = 'Study%1$d__7'",
        "nc_protocol where protocolid = 'rest%1$d'", "nc_researchgrouptype where name = 'control%1$d'",
        "nc_researchgroup where name = 'Controls%1$d'", "nc_collectionequipment where model = 'Trio%1$d'",
        "nc_visittype where visittype = 'baseline%1$d'" };

    /**
     * Returns one count line per entry of KINDS, in that order, so seven lines.
     */
    static String counts(String dbType, int id) throws Exception {
        String counts = "";
        for (String kind : KINDS)
            counts += Programs.query(dbType, "select count(*) from " + String.format(kind, id));
        return counts;
    }

    /**
     * The project XML carries the id in every name; version becomes paradigmVersion, and the
     * non-numeric "two" is what makes one run fail.
     */
    static File projectFile(int id, String version) throws Exception {
        File file = File.createTempFile("project", ".xml");
        Files.writeString(file.toPath(), String.format("<projectConfig><project><name>Study%1$d</name><ID>7</ID>"
            + "<contactFirstName>Ann</contactFirstName><contactLastName>O'Brien%1$d</contactLastName>"
            + "<contactEmail>ann@example.org</contactEmail><baseURI>/archive/s%1$d</baseURI></project>"
            + "<seriesParadigm><paradigm>rest%1$d</paradigm><paradigmVersion>%2$s</paradigmVersion></seriesParadigm>"
            + "<subjectGroup><name>Controls%1$d</name><subjectGroupType>control%1$d</subjectGroupType></subjectGroup>"
            + "<collectionEquipment><maker>Siemens</maker><model>Trio%1$d</model></collectionEquipment>"
            + "<visitType><name>baseline%1$d</name><description>first</description></visitType></projectConfig>", id, version));
        return file;
    }

    @Test
    void setProjectInsertsWhatIsMissingOnce() throws Exception {
        for (String[] db : DATABASES) {
            int id = ++unique;
            String file = projectFile(id, "2").getPath();
            // The second run must find every record and add nothing, so each count stays at 1.
            for (int time = 0; time < 2; time++) {
                Programs.Result result = run("SetProject", file, "archive", "archive", db[0], db[1]);
                assertEquals(0, result.code(), result.out());
                assertEquals("1\n1\n1\n1\n1\n1\n1\n", counts(db[1], id));
            }
            // The experiment's contact person must be the uniqueid of the person row created from
            // the contact fields.
            assertEquals(Programs.query(db[1], "select uniqueid from nc_person where last_name = 'O''Brien" + id + "'"),
                Programs.query(db[1], "select contactperson from nc_experiment where name = 'Study" + id + "__7'"));
        }
    }

    @Test
    void setProjectRollsBackTheWholeFile() throws Exception {
        for (String[] db : DATABASES) {
            int id = ++unique;
            // With the bad version the run exits 1, and all seven counts at 0 show that records
            // written before the failure were rolled back too.
            Programs.Result result = run("SetProject", projectFile(id, "two").getPath(), "archive", "archive", db[0], db[1]);
            assertEquals(1, result.code());
            assertEquals("0\n0\n0\n0\n0\n0\n0\n", counts(db[1], id));
        }
    }

    @Test
    void setProjectFailsWhenTheCommitFails() throws Exception {
        int id = ++unique;
        Programs.update("postgres", "create or replace function refuse() returns trigger language plpgsql as"
                                    + " $$ begin raise exception 'refused at commit'; end $$");
        Programs.update("postgres", "drop trigger if exists refuse_at_commit on nc_visittype");
        // The deferred constraint trigger fires only at commit and only for this test's visit
        // type, so SetProject's statements succeed and the commit fails, which must give exit code
        // 3.
        Programs.update("postgres", "create constraint trigger refuse_at_commit after insert on nc_visittype deferrable"
                                    + " initially deferred for each row when (new.visittype = 'baseline" + id + "') execute function refuse()");
        try {
            Programs.Result result = run("SetProject", projectFile(id, "2").getPath(), "archive", "archive", Programs.PG, "postgres");
            assertEquals(3, result.code(), result.out());
            assertEquals("0\n0\n0\n0\n0\n0\n0\n", counts("postgres", id));
        } finally {
            // Dropped in finally, so the trigger never outlives the test.
            Programs.update("postgres", "drop trigger refuse_at_commit on nc_visittype");
        }
    }
}
