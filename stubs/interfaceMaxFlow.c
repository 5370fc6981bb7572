/*
 * interfaceMaxFlow.c: a replacement, written for this project, for the outside flow library
 * interfaceMaxFlow.so that Matchings, MatchingsForTrees, MatchingsKernel and
 * FairSurjectionsKernel load with System.load. stubs/install.sh builds it and installs it at
 * their paths.
 *
 * It computes a minimum-cost maximum flow on the network source -> row i (capacity 1) -> column j
 * (capacity 1, cost matrix[i][j]) -> sink by successive shortest paths (a Bellman-Ford queue, so
 * negative costs are allowed). The matchings bound the flow by the given maximum and give each
 * column one unit to the sink. The fair surjection gives each of the m columns floor(n/m) free
 * units to the sink and, when m does not divide n, one more unit at the penalty homega, which
 * makes every column take floor(n/m) or ceil(n/m) of the n rows.
 */
#include <jni.h>
#include <float.h>
#include <stdlib.h>

#define EPSILON 1e-9

/* Arc x runs to to[x]; x ^ 1 is its reverse. Node 0 is the source, node n-1 the sink. */
typedef struct {
	int n, arcs, *head, *next, *to, *cap;
	double *cost;
} Net;

static void arc(Net *g, int a, int b, int cap, double cost)
{
	int x = g->arcs;

	g->to[x] = b; g->cap[x] = cap; g->cost[x] = cost; g->next[x] = g->head[a]; g->head[a] = x;
	x++;
	g->to[x] = a; g->cap[x] = 0; g->cost[x] = -cost; g->next[x] = g->head[b]; g->head[b] = x;
	g->arcs += 2;
}

/*
 * The network of a rows x cols matrix m: rows are nodes 1..rows, columns rows+1..rows+cols. Arcs
 * 0..2rows-1 leave the source, the next 2rows*cols join rows to columns, then each column has an
 * arc of capacity colCap and one of capacity extraCap at extraCost to the sink.
 */
static Net *build(int rows, int cols, const double *m, int colCap, int extraCap, double extraCost)
{
	Net *g = malloc(sizeof(Net));
	int size = 2 * (rows + rows * cols + 2 * cols), i, j;

	g->n = rows + cols + 2;
	g->arcs = 0;
	g->head = malloc(g->n * sizeof(int));
	g->next = malloc(size * sizeof(int));
	g->to = malloc(size * sizeof(int));
	g->cap = malloc(size * sizeof(int));
	g->cost = malloc(size * sizeof(double));
	for (i = 0; i < g->n; i++)
		g->head[i] = -1;
	for (i = 0; i < rows; i++)
		arc(g, 0, 1 + i, 1, 0);
	for (i = 0; i < rows; i++)
		for (j = 0; j < cols; j++)
			arc(g, 1 + i, 1 + rows + j, 1, m[i * cols + j]);
	for (j = 0; j < cols; j++) {
		arc(g, 1 + rows + j, g->n - 1, colCap, 0);
		arc(g, 1 + rows + j, g->n - 1, extraCap, extraCost);
	}
	return g;
}

static void release(Net *g)
{
	free(g->head); free(g->next); free(g->to); free(g->cap); free(g->cost); free(g);
}

/* Sends up to limit units from the source to the sink, each along a cheapest path; returns the flow. */
static int flow(Net *g, int limit)
{
	int n = g->n, f = 0, v, x, first, size;
	int *prev = malloc(n * sizeof(int)), *queue = malloc(n * sizeof(int));
	char *queued = malloc(n);
	double *dist = malloc(n * sizeof(double));

	while (f < limit) {
		for (v = 0; v < n; v++) {
			dist[v] = DBL_MAX;
			queued[v] = 0;
		}
		dist[0] = 0;
		queue[0] = 0;
		queued[0] = 1;
		for (first = 0, size = 1; size > 0; size--) {
			v = queue[first];
			first = (first + 1) % n;
			queued[v] = 0;
			for (x = g->head[v]; x >= 0; x = g->next[x]) {
				if (g->cap[x] > 0 && dist[v] + g->cost[x] < dist[g->to[x]] - EPSILON) {
					dist[g->to[x]] = dist[v] + g->cost[x];
					prev[g->to[x]] = x;
					if (!queued[g->to[x]]) {
						queue[(first + size - 1) % n] = g->to[x];
						queued[g->to[x]] = 1;
						size++;
					}
				}
			}
		}
		if (dist[n - 1] == DBL_MAX)
			break;
		/* every path crosses a source arc of capacity 1, so it carries one unit */
		for (v = n - 1; v != 0; v = g->to[prev[v] ^ 1]) {
			g->cap[prev[v]]--;
			g->cap[prev[v] ^ 1]++;
		}
		f++;
	}
	free(prev); free(queue); free(queued); free(dist);
	return f;
}

/* The cost of the row to column arcs that carry flow. */
static double matchedCost(Net *g, int rows, int cols)
{
	double sum = 0;
	int x;

	for (x = 2 * rows; x < 2 * (rows + rows * cols); x += 2)
		if (g->cap[x] == 0)
			sum += g->cost[x];
	return sum;
}

static double *readMatrix(JNIEnv *env, jobjectArray matrix, int rows, int cols)
{
	double *m = malloc((size_t) rows * cols * sizeof(double) + 1);
	int i;

	for (i = 0; i < rows; i++) {
		jdoubleArray row = (*env)->GetObjectArrayElement(env, matrix, i);
		(*env)->GetDoubleArrayRegion(env, row, 0, cols, m + (size_t) i * cols);
		(*env)->DeleteLocalRef(env, row);
	}
	return m;
}

/*
 * A matching of at most maxFlow pairs: the matched cost plus costNonA for each row or column left
 * unmatched. *pairs gets the flow.
 */
static double matchings(JNIEnv *env, double maxFlow, int rows, int cols, double costNonA,
		jobjectArray matrix, jint *pairs)
{
	double *m = readMatrix(env, matrix, rows, cols), cost;
	Net *g = build(rows, cols, m, 1, 0, 0);

	*pairs = flow(g, (int) maxFlow);
	cost = matchedCost(g, rows, cols) + costNonA * (rows + cols - 2 * *pairs);
	release(g);
	free(m);
	return cost;
}

JNIEXPORT jdouble JNICALL Java_weka_rl_core_distance_Matchings_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble maxCardinality, jint iA, jint iB, jdouble costNonA,
		jobjectArray distMatrix)
{
	jint pairs;

	return matchings(env, maxCardinality, iA, iB, costNonA, distMatrix, &pairs);
}

JNIEXPORT jdouble JNICALL Java_weka_rl_core_distance_MatchingsForTrees_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble dMaxFlow, jint iRows, jint iColumns, jdouble dM,
		jobjectArray pdPWMatrix)
{
	jint pairs;

	return matchings(env, dMaxFlow, iRows, iColumns, dM, pdPWMatrix, &pairs);
}

JNIEXPORT jdouble JNICALL Java_weka_rl_core_kernel_set_MatchingsKernel_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble maxCardinality, jint sizeA, jint sizeB, jdouble mCost,
		jintArray counter, jobjectArray dissimMatrix)
{
	jint pairs;
	double cost = matchings(env, maxCardinality, sizeA, sizeB, mCost, dissimMatrix, &pairs);

	(*env)->SetIntArrayRegion(env, counter, 0, 1, &pairs);
	return cost;
}

/*
 * Each of the sizeA rows goes to one of the sizeB columns, each column taking floor or ceil of
 * sizeA/sizeB rows; returns the matched cost without the penalties, and counter[0] = sizeA. Gives
 * -1 when there is no such surjection (sizeA < sizeB) or homega did not enforce it. maxCost, a
 * bound of the outside solver's number range, is not needed here.
 */
JNIEXPORT jdouble JNICALL Java_weka_rl_core_kernel_set_FairSurjectionsKernel_interfaceMINCOSTMAXFLOWNativeCall(
		JNIEnv *env, jobject self, jdouble homega, jdouble maxCost, jint sizeA, jint sizeB,
		jintArray counter, jobjectArray dissimMatrix)
{
	double *m, cost = -1;
	Net *g;
	int j, x;

	if (sizeB <= 0 || sizeA < sizeB)
		return -1;
	m = readMatrix(env, dissimMatrix, sizeA, sizeB);
	g = build(sizeA, sizeB, m, sizeA / sizeB, sizeA % sizeB ? 1 : 0, homega);
	if (flow(g, sizeA) == sizeA) {
		cost = matchedCost(g, sizeA, sizeB);
		/* the flow on a column's two sink arcs is the capacity of their reverses */
		for (j = 0, x = 2 * (sizeA + sizeA * sizeB); j < sizeB; j++, x += 4)
			if (g->cap[x + 1] + g->cap[x + 3] < sizeA / sizeB)
				cost = -1;
	}
	if (cost != -1)
		(*env)->SetIntArrayRegion(env, counter, 0, 1, &sizeA);
	release(g);
	free(m);
	return cost;
}
