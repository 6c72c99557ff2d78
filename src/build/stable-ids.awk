# Turns the committed R.java (decimal ids) into an aapt2 --stable-ids file:
#   public static final class layout {               -> current type = layout
#   public static final int main = 2130903045;       -> com.sytenia.bonedict.patient:layout/main = 0x7f030005
# styleable holds attribute indexes, not resource ids: it is skipped.
# Usage: awk -v pkg=com.sytenia.bonedict.patient -f stable-ids.awk R.java > stable-ids.txt
/static final class [A-Za-z_]+/ {
    for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1)
    sub(/\{.*/, "", type)
    next
}
type != "styleable" && /static final int [A-Za-z0-9_]+ *= *[0-9]+ *;/ {
    line = $0
    sub(/.*static final int */, "", line)
    name = line; sub(/ *=.*/, "", name)
    id = line;   sub(/.*= */, "", id); sub(/ *;.*/, "", id)
    printf "%s:%s/%s = 0x%08x\n", pkg, type, name, id + 0
}
