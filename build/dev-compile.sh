#!/usr/bin/env bash
# TEMPORARY DEVELOPMENT BUILD STEP (removed before the project is finished; then javac builds as usual).
# Compiles src/main/java + stubs/java with the Eclipse compiler and -proceedOnError, so one area can
# run and be tested while other areas still have compile errors (a method that does not compile throws
# when it is called). Errors in OTHER areas' files are expected: fix only your own. See /work/tools/BRIEF.md.
# Full error list: target/ecj.log ; error counts per file: target/ecj-counts.txt
set -e
T=${1:-target}
cd "$(dirname "$0")/.."
ECJ=$(ls ~/.m2/repository/org/eclipse/jdt/ecj/3.32.0/ecj-3.32.0.jar)
if [ ! -f /tmp/aa.jar ]; then
  AA=$(ls ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar)
  cp "$AA" /tmp/aa.jar.$$ && zip -q -d /tmp/aa.jar.$$ 'java/*' 'javax/*' >/dev/null; mv /tmp/aa.jar.$$ /tmp/aa.jar
fi
mvn -o -q -B dependency:build-classpath -Dmdep.outputFile=$T/cp.txt >/dev/null
REST=$(tr ':' '\n' < $T/cp.txt | grep -v android-all | paste -sd:)
python3 - "$T" <<'PY'
import re, os, sys
T = sys.argv[1]
pom = open('pom.xml').read()
rs = [re.compile('^' + re.escape(g).replace(r'\*\*', '.*').replace(r'\*', '[^/]*') + '$')
      for g in re.findall(r'<exclude>([^<]*)</exclude>', pom)]
out = []
for root in ['src/main/java', 'stubs/java', T + '/generated-sources/r']:
    for d, _, fs in os.walk(root):
        for f in fs:
            if f.endswith('.java'):
                p = os.path.join(d, f); rel = os.path.relpath(p, root)
                if root == 'src/main/java' and any(r.match(rel) for r in rs):
                    continue
                out.append(p)
open(T + '/ecj-sources.txt', 'w').write('\n'.join(out) + '\n')
PY
java -jar "$ECJ" -17 -proceedOnError -nowarn -maxProblems 100000 -encoding UTF-8 \
  -cp "$T/classes:$REST:/tmp/aa.jar" -d $T/classes @$T/ecj-sources.txt > $T/ecj.log 2>&1 || true
grep 'ERROR in' $T/ecj.log | sed 's#.*ERROR in ##; s# (at line.*##; s#.*/src/main/java/##' | sort | uniq -c | sort -rn > $T/ecj-counts.txt || true
echo "DEV BUILD (ecj -proceedOnError; see /work/tools/BRIEF.md 'Dev build'): $(awk '{s+=$1} END {print s+0}' $T/ecj-counts.txt) compile errors in the tree, per file in $T/ecj-counts.txt, messages in $T/ecj.log"
